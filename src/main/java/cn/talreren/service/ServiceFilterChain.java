package cn.talreren.service;

/**
 * Service filter chain.
 * 
 *
 */
public interface ServiceFilterChain {

	/**
	 * Filter the request.
	 * 
	 * @param request
	 *            service request
	 * @return service response
	 */
	ServiceResponse doFilter(ServiceRequest request);

}
