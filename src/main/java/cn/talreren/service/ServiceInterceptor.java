package cn.talreren.service;

/**
 * Service interceptor.
 * 
 *
 */
public interface ServiceInterceptor extends Order {

	/**
	 * Check whether this interceptor applies to the request.
	 * 
	 * @param request
	 *            service request
	 * @param sessionContext
	 *            session context
	 * @return if current interceptor match condition
	 */
	boolean match(ServiceRequest request, ServiceContext sessionContext);

}
