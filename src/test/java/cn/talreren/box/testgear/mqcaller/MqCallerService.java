package cn.talreren.box.testgear.mqcaller;

import cn.talreren.protocol.Protocol;
import cn.talreren.service.LOSClient;
import cn.talreren.service.LOServiceClient;

import org.springframework.stereotype.Component;

/**
 * the test gear that sends messages to the callee gear's LOS over MQ (calleename: topic.tag)
 */
@Component
public class MqCallerService {

	/**
	 * The calleename is topic.tag; any is the tag for topics where any tag is accepted.
	 */
	@LOSClient(calleename = "echo.any", protocol = Protocol.MQ)
	public LOServiceClient echo;

	@LOSClient(calleename = "batch.any", protocol = Protocol.MQ)
	public LOServiceClient batch;

	/**
	 * callee.tagged takes only the tag red, so messages sent through blue never reach it.
	 */
	@LOSClient(calleename = "tagged.red", protocol = Protocol.MQ)
	public LOServiceClient red;

	@LOSClient(calleename = "tagged.blue", protocol = Protocol.MQ)
	public LOServiceClient blue;

	@LOSClient(calleename = "flaky.any", protocol = Protocol.MQ)
	public LOServiceClient flaky;
}
