package cn.talreren.service;

import java.util.Properties;

/**
 * Service interceptor chain
 *
 */
public interface ServiceInterceptorChain {

	/**
	 * Interceptor the request.
	 * 
	 * @param serviceMethodPath
	 *            method name, e.g. add-department
	 * @param serviceMethod
	 *            method properties
	 * @param request
	 *            service request
	 * @return service response
	 */
	ServiceResponse doInterceptor(String serviceMethodPath, Properties serviceMethod, ServiceRequest request);

}
