/*
 * Filter contract for an incoming HTTP request; it gets the servlet request and a ServiceContext,
 * may throw LOSException, and is ordered through Order.
 */
package cn.talreren.service;

import cn.talreren.exception.LOSException;

import javax.servlet.http.HttpServletRequest;

public interface HttpInboundServiceFilter extends Order {
    void doFilter(HttpServletRequest handledRequest, ServiceContext context)
            throws LOSException;
}
