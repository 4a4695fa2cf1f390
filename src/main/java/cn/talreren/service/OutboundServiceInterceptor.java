/*
 * Interceptor given a service request and its context; it may signal failure by throwing
 * LOSException.
 */
package cn.talreren.service;

import cn.talreren.exception.LOSException;

public interface OutboundServiceInterceptor extends ServiceInterceptor{
	public void intercept(ServiceRequest request,ServiceContext context) throws LOSException;
}
