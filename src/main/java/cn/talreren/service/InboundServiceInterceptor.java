/*
 * Interceptor contract that gets both the request and the response along with the context, and may
 * throw LOSException.
 */
package cn.talreren.service;

import cn.talreren.exception.LOSException;

public interface InboundServiceInterceptor extends ServiceInterceptor{
    void intercept(ServiceRequest handledRequest, ServiceResponse handledResponse, ServiceContext context) throws LOSException;
}
