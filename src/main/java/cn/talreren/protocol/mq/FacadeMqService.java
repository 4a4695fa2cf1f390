/*
 * Builds a ServiceRequest for a named service and hands it to the ServiceHandler, managing
 * thread-bound context around the call. A given locale is set in LocaleHolder only for the call's
 * duration; otherwise the thread's current locale is used. A request id is pushed onto the NDC
 * only when the NDC is empty. The finally block pops the top id, restores it if it belonged to the
 * caller, and logs the elapsed time with that id to the performance logger.
 */
package cn.talreren.protocol.mq;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.util.NDC;
import cn.talreren.common.util.RequestIdProvider;
import cn.talreren.protocol.LocaleHolder;
import cn.talreren.service.ServiceConstant;
import cn.talreren.service.ServiceHandler;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade Service
 * 
 * 
 */
public class FacadeMqService {
	private final Logger performanceLogger = LoggerFactory.getLogger(LOLoggerNames.PERFORMANCE);
	private final ServiceHandler serviceHandler;

	public FacadeMqService(ServiceHandler serviceHandler) {
		super();
		this.serviceHandler = serviceHandler;
	}

	public ServiceResponse $invoke(final String serviceName, Locale locale, final Map<?, ?> params) {
		long startTime = System.nanoTime();
		boolean localeSet = false;
		boolean pushed = false;
		try {
			if (null != locale) {
				LocaleHolder.set(locale);
				localeSet = true;
			}
			locale = LocaleHolder.get();

			if (NDC.getDepth() == 0) {
				NDC.push(RequestIdProvider.get());
				pushed = true;
			}
			ServiceRequest request = new ServiceRequest();
			request.setServiceName(serviceName);
			request.setLocale(locale);
			request.setParameters(params);
			return serviceHandler.handleRequest(request);
		} finally {
			if (localeSet) {
				LocaleHolder.remove();
			}
			// Popping unconditionally and re-pushing when nothing was pushed here leaves the
			// caller's NDC depth unchanged; the popped id is the one logged.
			String rId = NDC.pop();
			if (!pushed) {
				NDC.push(rId);// the caller's request id stays
			}
			long endTime = System.nanoTime();
			long cost = (endTime - startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
			String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN, ServiceConstant.CALLTYPE_IN,
					serviceName, cost, rId);
			performanceLogger.info(msg);
		}
	}
}
