/*
 * Sends one outgoing service call. Outbound interceptors prepare the request, then the
 * protocol-specific ServiceClient sends it, and inbound interceptors run on the response in a
 * finally block whether the send succeeded or failed. A failure sets FAIL with its cause and goes
 * through the exception handlers, whose own errors are logged and never rethrown. When a
 * MessageSource is present and the response has no message, one is looked up by response code. One
 * ServiceContext built in the constructor is shared by all calls on an instance.
 */
package cn.talreren.service;

import cn.talreren.common.ResponseCode;
import cn.talreren.exception.JumpException;
import cn.talreren.exception.LOSException;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

public class DefaultServiceInterceptorChain implements ServiceInterceptorChain {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private List<OutboundServiceInterceptor> outboundServiceInterceptors;

    /**
     * Does the actual sending, and can be any ServiceClient, such as TcpServiceClient.
     */
    private ServiceClient protocolRelatedServiceClient;

    private List<InboundServiceInterceptor> inboundServiceInterceptors;

    private List<InvokeServiceExceptionHandler> calloutExceptionHandlers;

    private MessageSource messageSource;

    /**
     * Shared by every doInterceptor call on this instance; nothing here clears it between calls.
     */
    private ServiceContext serviceContext;
    /**
     *
     * @param protocolRelatedServiceClient 创建时需要传入， 来自容器
     * @param outboundServiceInterceptors 创建时需要传入， 来自容器
     * @param inboundServiceInterceptors 创建时需要传入， 来自容器
     * @param calloutExceptionHandlers 创建时需要传入， 来自容器
     */
    public DefaultServiceInterceptorChain(ServiceClient protocolRelatedServiceClient, MessageSource messageSource,
                                          List<OutboundServiceInterceptor> outboundServiceInterceptors,
                                          List<InboundServiceInterceptor> inboundServiceInterceptors,
                                          List<InvokeServiceExceptionHandler> calloutExceptionHandlers) {
        this.protocolRelatedServiceClient = protocolRelatedServiceClient;
        this.messageSource = messageSource;
        this.outboundServiceInterceptors = outboundServiceInterceptors;
        this.inboundServiceInterceptors = inboundServiceInterceptors;
        this.calloutExceptionHandlers = calloutExceptionHandlers;
        // 创建时需要重新赋值
        this.serviceContext = new ServiceContext();
    }

    /**
     * Interceptors run in list order, and only when match returns true. A LOSException stops the
     * remaining interceptors and the send, and lands in doInterceptor's catch.
     */
    private void doOutboundInterceptor(ServiceRequest request, ServiceContext serviceContext) throws LOSException {
        if (outboundServiceInterceptors != null) {
            for (OutboundServiceInterceptor interceptor : outboundServiceInterceptors) {
                if (interceptor.match(request, serviceContext)) {
                    interceptor.intercept(request, serviceContext);
                }
            }
        }
    }

    /**
     * Only the gear name, config and request go to the client, and the response it returns is used
     * as is.
     */
    private ServiceResponse sendRequest(String gearName, Properties serviceConfig, ServiceRequest request, ServiceContext serviceContext) {
        return protocolRelatedServiceClient.sendRequest(gearName, serviceConfig, request);
    }


    /**
     * Handlers run in order. A JumpException stops the remaining handlers quietly. Any other
     * exception also stops them and is logged; it turns the response to FAIL with that cause only
     * if a handler had set the code back to SUCCESS.
     */
    private void handleException(ServiceRequest serviceRequest, ServiceResponse serviceResponse,
                                 ServiceContext serviceContext, Exception exception) {
        if (calloutExceptionHandlers != null) {
            for (InvokeServiceExceptionHandler exceptionHandler : calloutExceptionHandlers) {
                try {
                    exceptionHandler.handleException(serviceRequest, serviceResponse, serviceContext, exception);
                } catch (Exception exceptionHandlerException) {
                    if (exceptionHandlerException instanceof JumpException) {
                        break;
                    } else {
                        if (ResponseCode.SUCCESS.getValue().equals(serviceResponse.getResponseCode())) {
                            serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
                            serviceResponse.setFailCause(exceptionHandlerException);
                        }
                        logger.error("Exception handler #{}# throw a not JumpException", exceptionHandler.toString(), exceptionHandlerException);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The first interceptor exception ends the loop and is logged, and it changes only a SUCCESS
     * response to FAIL with that cause. Nothing is rethrown.
     */
    private void doInboundInterceptor(ServiceRequest serviceRequest, ServiceResponse serviceResponse, ServiceContext serviceContext) {
        if (inboundServiceInterceptors != null) {
            for (InboundServiceInterceptor interceptor : inboundServiceInterceptors) {
                if (interceptor.match(serviceRequest, serviceContext)) {
                    try {
                        interceptor.intercept(serviceRequest, serviceResponse, serviceContext);
                    } catch (Exception exception) {
                        if (ResponseCode.SUCCESS.getValue().equals(serviceResponse.getResponseCode())) {
                            serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
                            serviceResponse.setFailCause(exception);
                        }

                        logger.error("Inbound Interceptor #{}# throw an Exception", interceptor.toString(), exception);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public ServiceResponse doInterceptor(String gearName, Properties serviceConfig, ServiceRequest request) {
        ServiceResponse serviceResponse = null;
        try {
            doOutboundInterceptor(request, serviceContext);
            serviceResponse = sendRequest(gearName, serviceConfig, request, serviceContext);
        } catch (Exception exception) {
            if (serviceResponse == null) {
                serviceResponse = new ServiceResponse();
            }
            // Every failure, from an interceptor or the client, gets the same FAIL code; there is
            // no separate validation code here.
            serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
            serviceResponse.setFailCause(exception);
            handleException(request, serviceResponse, serviceContext, exception);
        } finally {
            doInboundInterceptor(request, serviceResponse, serviceContext);
        }

        // When messageSource is null, the response keeps whatever message it has, possibly none.
        // Otherwise response codes double as message keys in the request's locale.
        if (messageSource != null && serviceResponse.getResponseMsg() == null) {
            String message = messageSource.getMessage(serviceResponse.getResponseCode(),
                    new Object[]{}, request.getLocale());
            serviceResponse.setResponseMsg(message);
        }
        return serviceResponse;
    }
}
