/*
 * Ordered filter contract that sees the HTTP request and response together with the service
 * request, service response and context.
 */
package cn.talreren.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpOutboundServiceFilter extends Order {

    public void doFilter(HttpServletRequest httpServletRequest,
                         HttpServletResponse httpServletResponse,
                         ServiceRequest handledRequest, ServiceResponse serviceResponse,
                         ServiceContext context);

}
