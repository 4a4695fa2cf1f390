package cn.talreren.service;

/**
 * Service handler.
 *
 */
public interface ServiceHandler {

	/**
	 * Handle a service request.
	 * 
	 * @param req
	 *            service request
	 * @return service response
	 */
	ServiceResponse handleRequest(ServiceRequest req);

}
