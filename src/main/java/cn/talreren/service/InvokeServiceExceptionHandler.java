/*
 * Ordered handler that gets a failed call's request, response, context and exception, and may
 * throw JumpException.
 */
package cn.talreren.service;

import cn.talreren.exception.JumpException;

public interface InvokeServiceExceptionHandler extends Order {
    void handleException(ServiceRequest handledRequest, ServiceResponse response, ServiceContext context, Exception serviceException) throws JumpException;
}
