/*
 * Names the protocols over which a LOS can be accessed.
 */
package cn.talreren.protocol;

/**
 * LOS 可以被访问的协议
 */
public enum Protocol {
    DUBBO, HTTP, LOCAL, MQ, TCP
}
