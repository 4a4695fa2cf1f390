/*
 * @LOSClient fields hold clients for callee's services, one per protocol and call type: LOCAL
 * clients of callee.echo for sync, async and oneway calls, HTTP clients of the same service by URL
 * for the same three call types, and HTTP clients for upload and download. Three Recorder beans
 * join the gear's context.
 */
package cn.talreren.box.testgear.caller;

import cn.talreren.box.testgear.Recorder;
import cn.talreren.protocol.Protocol;
import cn.talreren.service.CallType;
import cn.talreren.service.LOSClient;
import cn.talreren.service.LOServiceClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * the test caller gear: @LOSClient fields that call callee.echo, and the recording interceptors named in gear/caller.properties
 */
@Configuration(proxyBeanMethods = false)
public class CallerService {

	/**
	 * a constant, so it can serve as an annotation value; it names callee.echo on localhost:18080.
	 */
	public static final String HTTP_ECHO = "http://localhost:18080/los/callee.echo";

	@LOSClient(calleename = "callee.echo", protocol = Protocol.LOCAL)
	public LOServiceClient localSync;

	@LOSClient(calleename = "callee.echo", protocol = Protocol.LOCAL, callType = CallType.async)
	public LOServiceClient localAsync;

	@LOSClient(calleename = "callee.echo", protocol = Protocol.LOCAL, callType = CallType.oneway)
	public LOServiceClient localOneway;

	/**
	 * every HTTP client sets localPriority = false, while the LOCAL clients leave it at its
	 * default.
	 */
	@LOSClient(calleename = HTTP_ECHO, protocol = Protocol.HTTP, localPriority = false)
	public LOServiceClient httpSync;

	@LOSClient(calleename = HTTP_ECHO, protocol = Protocol.HTTP, localPriority = false, callType = CallType.async)
	public LOServiceClient httpAsync;

	@LOSClient(calleename = HTTP_ECHO, protocol = Protocol.HTTP, localPriority = false, callType = CallType.oneway)
	public LOServiceClient httpOneway;

	@LOSClient(calleename = "http://localhost:18080/los/callee.upload", protocol = Protocol.HTTP, localPriority = false)
	public LOServiceClient httpUpload;

	@LOSClient(calleename = "http://localhost:18080/los/callee.download", protocol = Protocol.HTTP, localPriority = false)
	public LOServiceClient httpDownload;

	@Bean
	public Recorder callerOut1() {
		// callerOut1 and callerOut2 differ only in order, 1 and 2.
		return new Recorder("callerOut1", 1);
	}

	@Bean
	public Recorder callerOut2() {
		return new Recorder("callerOut2", 2);
	}

	@Bean
	public Recorder callerIn() {
		return new Recorder("callerIn", 1);
	}
}
