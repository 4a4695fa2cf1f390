/*
 * Consumer modes; MqConfigAttrs chooses PULL only for the exact value "pull".
 */
package cn.talreren.protocol.mq;

public enum MqConsumerModel {
	PULL,PUSH;
}
