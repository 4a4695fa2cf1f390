/*
 * Client for calling a service with one request argument: blocking for the ServiceResponse,
 * through a Future, or one-way with no response.
 */
package cn.talreren.service;

import cn.talreren.exception.LOException;

import java.util.concurrent.Future;

public interface LOServiceClient {
    //同步调用服务，执行业务逻辑，得到结果ServiceResponse
    public ServiceResponse sendRequest(Object requestArg);

    //异步调用服务
    public Future<ServiceResponse> asyncSendRequest(Object requestArg);

    // 单向发送
    public void onewaySendRequest(Object requestArg) throws LOException;
}
