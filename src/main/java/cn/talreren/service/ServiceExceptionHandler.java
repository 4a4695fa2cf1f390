package cn.talreren.service;

import cn.talreren.exception.JumpException;

/**
 * Handle exceptions.
 * 
 *
 */
public interface ServiceExceptionHandler extends Order {

	/**
	 * Handle an exception raised while serving a request.
	 * 
	 * @param request
	 * @param response
	 * @param context
	 * @param exception
	 * @throws JumpException
	 */
	void handleException(ServiceRequest request, ServiceResponse response, ServiceContext context, Exception exception)
			throws JumpException;
}
