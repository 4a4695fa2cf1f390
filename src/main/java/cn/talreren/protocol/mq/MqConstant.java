/*
 * Shared separators: the RocketMQ match-all tag "*", the "||" tag separator, and "-".
 */
package cn.talreren.protocol.mq;

public class MqConstant {
	public static final String ROCKET_MQ_TAG_ALL = "*";
	public static final String ROCKET_MQ_TAG_SPLIT = "||";
	public static final String LOS_SERVICE_SPLIT = "-";
}
