/*
 * Receives Dubbo generic calls, builds a ServiceRequest from the service name, locale and
 * parameters, and converts the ServiceHandler's response into a DubboGenericResult. Thread-local
 * locale and request id are set only when this call supplies them, and the finally block undoes
 * them and logs the elapsed time.
 */
package cn.talreren.protocol.dubbo;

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

public class FacadeDubboService extends DubboGenericService {
	
	private final Logger performanceLogger = LoggerFactory.getLogger(LOLoggerNames.PERFORMANCE);
	
    private final ServiceHandler serviceHandler;
    
    public FacadeDubboService(ServiceHandler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    @Override
    protected DubboGenericResult doInvoke(String serviceName, Locale locale, Map<?, ?> params) {
    	long startTime = System.nanoTime();
    	boolean localeSet = false;
    	boolean pushed = false;
    	try {
    		//copy Locale into LocaleHolder
    		if (locale != null) {
    			LocaleHolder.set(locale);
    			localeSet = true;
    		}
    		// With a null argument, the locale already held by the thread is used.
    		locale = LocaleHolder.get();
    		//if NDC depth is 0, push a new RequestId; otherwise keep the original RequestId.
			if (NDC.getDepth() == 0) {
    			NDC.push(RequestIdProvider.get());
    			pushed = true;
    		}
    		ServiceRequest request = new ServiceRequest();
    		request.setServiceName(serviceName);
    		request.setLocale(locale);
    		request.setParameters(params);
    		ServiceResponse response = serviceHandler.handleRequest(request);
    		return DubboResponseConverter.fromResponseToResult(response);
		} finally {
			if (localeSet) {
				LocaleHolder.remove();
			}
			// Always pops once; when this call did not push, the popped id belongs to the caller
			// and is pushed back, so the NDC depth is unchanged and the log shows that id.
			String rId = NDC.pop();
			if (!pushed) {
				NDC.push(rId);// the caller's request id stays
			}
    		long endTime = System.nanoTime();
    		long cost = (endTime-startTime) / ServiceConstant.PERFORMANCE_TIME_DIVIDEND;
    		String msg = String.format(ServiceConstant.PERFORMANCE_LOG_PATTERN, ServiceConstant.CALLTYPE_IN, serviceName, cost, rId);
    		performanceLogger.info(msg);
    	}
    }
}
