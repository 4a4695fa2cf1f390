/*
 * Filter given a service request, its response and the service context.
 */
package cn.talreren.service;

public interface OutboundServiceFilter extends ServiceFilter{
	public void doFilter(ServiceRequest request, ServiceResponse response, ServiceContext context);
}
