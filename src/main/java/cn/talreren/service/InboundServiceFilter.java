/*
 * Service filter contract for an incoming ServiceRequest, which may fail with LOSException.
 */
package cn.talreren.service;

import cn.talreren.exception.LOSException;

public interface InboundServiceFilter extends ServiceFilter {
    void doFilter(ServiceRequest handledRequest, ServiceContext context)
            throws LOSException;

}
