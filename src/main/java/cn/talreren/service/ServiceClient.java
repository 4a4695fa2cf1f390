/*
 * Lifecycle-managed transport client that sends a ServiceRequest to a given IP with the service's
 * losConfig Properties, either blocking, through a Future, or one-way, and reports the Protocol it
 * speaks.
 */
package cn.talreren.service;

import cn.talreren.common.Lifecycle;
import cn.talreren.exception.LOException;
import cn.talreren.protocol.Protocol;

import java.util.Properties;
import java.util.concurrent.Future;

public interface ServiceClient extends Lifecycle {
    // 同步调用服务
    public ServiceResponse sendRequest(String ip, Properties losConfig, ServiceRequest request);

    // 异步调用服务
    public Future<ServiceResponse> asyncSendRequest(String ip, Properties losConfig, ServiceRequest request);

    // 单向发送
    public void onewaySendRequest(String ip, Properties losConfig, ServiceRequest request) throws LOException;

    // 获取协议
    public Protocol getProtocol();
}
