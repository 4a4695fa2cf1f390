/*
 * Four DUBBO clients, all with localPriority=false: sync, async and oneway clients of callee.echo,
 * and one of callee.missing, a name that no @LOS method in CalleeService carries.
 */
package cn.talreren.box.testgear.dubbocaller;

import cn.talreren.protocol.Protocol;
import cn.talreren.service.CallType;
import cn.talreren.service.LOSClient;
import cn.talreren.service.LOServiceClient;

import org.springframework.stereotype.Component;

/**
 * the test gear that calls callee.echo over DUBBO
 */
@Component
public class DubboCallerService {

	@LOSClient(calleename = "callee.echo", protocol = Protocol.DUBBO, localPriority = false)
	public LOServiceClient sync;

	@LOSClient(calleename = "callee.echo", protocol = Protocol.DUBBO, localPriority = false, callType = CallType.async)
	public LOServiceClient async;

	@LOSClient(calleename = "callee.echo", protocol = Protocol.DUBBO, localPriority = false, callType = CallType.oneway)
	public LOServiceClient oneway;

	/**
	 * gives a call whose target service is not published by callee.
	 */
	@LOSClient(calleename = "callee.missing", protocol = Protocol.DUBBO, localPriority = false)
	public LOServiceClient missing;
}
