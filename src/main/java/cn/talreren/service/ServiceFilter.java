package cn.talreren.service;

/**
 * Service filter.
 * 
 *
 */
public interface ServiceFilter extends Order {

	/**
	 * Check whether this filter matches the service request.
	 * 
	 * @param request
	 *            service request
	 * @param sessionContext
	 *            service context
	 * @return true if request matches, false otherwise
	 */
	public boolean matches(ServiceRequest request, ServiceContext sessionContext);

}
