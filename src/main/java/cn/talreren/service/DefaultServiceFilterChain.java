/*
 * Serves one incoming service call. Inbound filters run first, then the request parameters become
 * the bean method's argument, which is validated field by field before the method is invoked by
 * reflection. Any failure becomes a response code and goes to the exception handlers. Outbound
 * filters then run in a finally block on success and failure alike. Last, the result model is
 * turned into a map and, if no message was set, a localized message is looked up by response code.
 * One ServiceContext built in the constructor is shared by every doFilter call on the same
 * instance.
 */
package cn.talreren.service;

import cn.talreren.common.ResponseCode;
import cn.talreren.common.beanutils.BeanToMap;
import cn.talreren.common.beanutils.MapToBean;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.common.util.NDC;
import cn.talreren.exception.BeanUtilsException;
import cn.talreren.exception.JumpException;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.exception.ValidateFailException;
import cn.talreren.service.validation.AnnotatedFieldValidator;
import cn.talreren.service.validation.ValidationConstant;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;

public class DefaultServiceFilterChain implements ServiceFilterChain {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Supplies the target bean, its method, the parameter metadata, the config and the filter and
     * handler lists.
     */
    private LOSMetadata los;

    private List<InboundServiceFilter> inboundServiceFilters;

    private List<OutboundServiceFilter> outboundServiceFilters;

    private List<ServiceExceptionHandler> exceptionHandlers;

    /** Spring Framework's i18n support interface. */
    private MessageSource messageSource;

    /**
     * Built once per chain, and nothing here clears it, so data from one doFilter call stays for
     * the next call on this instance until it is overwritten.
     */
    private ServiceContext serviceContext;

    public DefaultServiceFilterChain(LOSMetadata los, MessageSource messageSource) {
        this.los = los;
        this.inboundServiceFilters = los.getInboundServiceFilters();
        this.outboundServiceFilters = los.getOutboundServiceFilters();
        this.exceptionHandlers = los.getExceptionHandlers();
        this.messageSource = messageSource;
        // init serviceContext data
        this.serviceContext = new ServiceContext();
        // Seeds the context with the LOS properties entry and the NDC list as it stands at
        // construction, so filters and handlers can read both.
        Object object = los.getLosConfig().get(LOS.PROPERTIES);
        serviceContext.setData(LOS.PROPERTIES, object);
        serviceContext.setData(NDC.KEY_NDC, NDC.asList());
    }

    /**
     * Filters run in list order, and only when matches returns true. A LOSException from one skips
     * the remaining filters and the service call and goes straight to doFilter's catch.
     */
    private void doInboundFilter(ServiceRequest serviceRequest, ServiceContext serviceContext) throws LOSException {
        if (inboundServiceFilters != null) {
            for (InboundServiceFilter filter : inboundServiceFilters) {
                if (filter.matches(serviceRequest, serviceContext)) {
                    filter.doFilter(serviceRequest, serviceContext);
                }
            }
        }
    }

    /**
     * Builds the argument, validates it, calls the method and wraps the return value in a SUCCESS
     * response. The raw return value is also stored in the context so outbound filters can read
     * it.
     */
    private ServiceResponse invokeService(ServiceRequest serviceRequest, ServiceContext serviceContext) throws LOSException {
        Object bean = los.getBean();

        Method losMethod = los.getBeanMethod();
        LOSMethodParameterMetadata paramInfo = los.getParamInfo();
        try {
            Object arg = getMethodArgument(serviceRequest);
            validateArgument(arg, serviceRequest.getLocale());
            Object returnValue = doInvokeService(bean, losMethod, paramInfo, arg);

            // service result data in service context
            serviceContext.setData(ServiceConstant.RETURN_VALUE, returnValue);

            // service result data in service response model
            ServiceResponse response = new ServiceResponse();
            response.setResponseCode(ResponseCode.SUCCESS.getValue());
            response.setModel(returnValue);
            return response;
        } catch (Exception exception) {
            Throwable unwrapException;
            // Reflection wraps whatever the bean method throws in InvocationTargetException.
            // Unwrapping it lets a LOSException from the service reach doFilter unchanged instead
            // of wrapped again.
            if (exception instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) exception;
                unwrapException = ite.getTargetException();
            } else {
                unwrapException = exception;
            }
            if (unwrapException instanceof LOSException) {
                throw (LOSException) unwrapException;
            }

            // wrap any other exception into a LOSException
            String msg = String.format("Not LOSException, message: %s, cause: %s.",
                    unwrapException.getMessage(), unwrapException.getCause());
            // Every exception that is not a LOSException is wrapped so callers see one type; the
            // message keeps the original message and cause.
            throw new LOSException(msg, unwrapException);
        }
    }

    private Object doInvokeService(Object bean, Method losMethod, LOSMethodParameterMetadata paramInfo, Object arg)
            throws Exception {
        Object returnValue = null;
        // Without parameter metadata, getMethodArgument has returned null, and a null Object[]
        // makes Method.invoke call a no-argument method. With metadata, arg is passed as the
        // single argument, even when it is null.
        if (paramInfo == null) {
            returnValue = losMethod.invoke(bean, (Object[]) arg);
        } else {
            returnValue = losMethod.invoke(bean, arg);
        }
        return returnValue;
    }

    /**
     * Only annotations declared on the field itself count. Returns true as soon as one of their
     * types is in VALIDATE_ANNOTATIONS, and false for a field with no annotations.
     */
    private boolean hasValidateAnnotation(Field field) {
        Annotation[] declaredAnnotations = field.getDeclaredAnnotations();
        if ((declaredAnnotations == null) || (declaredAnnotations.length == 0)) {
            return false;
        }
        boolean foundValidateAnnotation = false;
        List<Class<? extends Annotation>> annotationTypes = new ArrayList<Class<? extends Annotation>>();
        for (Annotation annotation : declaredAnnotations) {
            annotationTypes.add(annotation.annotationType());
        }
        for (Class<? extends Annotation> annoType : annotationTypes) {
            if (ValidationConstant.VALIDATE_ANNOTATIONS.contains(annoType)) {
                foundValidateAnnotation = true;
                break;
            }
        }
        if (foundValidateAnnotation) {
            return true;
        } else {
            return false;
        }
    }

    private void validateArgument(Object arg, Locale locale) throws ValidateFailException {
        LOSMethodParameterMetadata paramInfo = los.getParamInfo();
        // Validation runs only when metadata exists and marks the parameter for validation;
        // otherwise any argument, null included, passes.
        if ((paramInfo == null) || !paramInfo.isValidateOrNot()) {
            return;
        }
        // A null argument fails validation outright, as when the request carried no parameters
        // map.
        if (arg == null) {
            String msg = "Service request is null.";
            throw new ValidateFailException(msg);
        }

        Field[] fields = paramInfo.getParamTypeFields();

        BeanPropertyBindingResult result = new BeanPropertyBindingResult(arg, arg.getClass().getName());

        for (Field field : fields) {
            if (!hasValidateAnnotation(field)) {
                continue;
            }

            // Field values are read through the reader method from the metadata, not by field
            // access. If a reader fails, validation of the remaining fields stops.
            Method reader = paramInfo.getFieldReader(field);
            String fieldName = field.getName();
            Object fieldValue = null;
            try {
                fieldValue = reader.invoke(arg);
            } catch (Exception exception) {
                String msg = String.format("Can not get field<%s> value", fieldName);
                logger.error(msg, exception);
                throw new ValidateFailException(msg);
            }

            // Errors collect in result across all fields, so one failure reports every failing
            // field, not just the first.
            AnnotatedFieldValidator.validate(field, fieldValue, messageSource, locale, result);
        }
        if (result.getErrorCount() > 0) {
            List<Map<String, String>> retFieldErrorsListMap = new ArrayList<Map<String, String>>();
            List<FieldError> fieldErrors = result.getFieldErrors();
            for (FieldError fe : fieldErrors) {
                Map<String, String> map = fromFieldErrorToMap(fe);
                retFieldErrorsListMap.add(map);
            }
            // The field errors become a JSON array of maps keyed field, rejectedValue, code and
            // message, and this text is the exception message.
            String msg = LOJsonUtil.objectToJsonString(retFieldErrorsListMap);
            throw new ValidateFailException(msg);
        }
    }

    private Map<String, String> fromFieldErrorToMap(FieldError fe) {
        Map<String, String> map = new HashMap<String, String>();
        if (fe != null) {
            String keyField = "field";
            String keyRejectedValue = "rejectedValue";
            String keyCode = "code";
            String keyMessage = "message";

            map.put(keyField, fe.getField());
            Object rejectedValue = fe.getRejectedValue();
            // A null rejected value is stored as an empty string so every map value is a string.
            map.put(keyRejectedValue, rejectedValue == null ? "" : rejectedValue.toString());
            map.put(keyCode, fe.getCode());
            map.put(keyMessage, fe.getDefaultMessage());
        }
        return map;
    }

    /**
     * Returns null when the request has no parameters or the method has no parameter metadata.
     * Otherwise MapToBean converts the parameter map into the parameter type.
     */
    private Object getMethodArgument(ServiceRequest serviceRequest) throws LOException {
        Map<?, ?> parametersMap = serviceRequest.getParameters();
        if (parametersMap == null) {
            return null;
        }

        LOSMethodParameterMetadata paramInfo = los.getParamInfo();
        if (paramInfo == null) {
            return null;
        }
        Class<?> paramType = paramInfo.getParamType();
        try {
            return MapToBean.toBean(paramType, parametersMap, false,null);
        } catch (BeanUtilsException exception) {
            String msg = String.format("Convert ServiceRequest parameters(%s) to Bean(%s) fail",
                    parametersMap, paramType.getName());
            throw new LOException(msg, exception);
        }
    }

    /**
     * Handlers run in order, and no handler exception leaves this method. A JumpException stops
     * the remaining handlers quietly. Any other exception also stops them and is logged; it sets
     * FAIL with itself as the cause only if a handler had put the code back to SUCCESS, and
     * otherwise the existing code and cause are kept.
     */
    private void handleException(ServiceRequest serviceRequest, ServiceResponse serviceResponse,
                                 ServiceContext serviceContext, Exception exception) {
        if (exceptionHandlers != null) {
            for (ServiceExceptionHandler exceptionHandler : exceptionHandlers) {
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
                        logger.error("Exception handler #{} throw a not JumpException.", exceptionHandler.toString(), exceptionHandlerException);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The first failing filter ends the loop and is logged, and it changes only a SUCCESS response
     * to FAIL with its cause. Nothing is rethrown, so outbound filters cannot break the response
     * flow.
     */
    private void doOutboundFilter(ServiceRequest serviceRequest, ServiceResponse serviceResponse, ServiceContext serviceContext) {
        if (outboundServiceFilters != null) {
            for (OutboundServiceFilter filter : outboundServiceFilters) {
                if (filter.matches(serviceRequest, serviceContext)) {
                    try {
                        filter.doFilter(serviceRequest, serviceResponse, serviceContext);
                    } catch (Exception exception) {
                        if (ResponseCode.SUCCESS.getValue().equals(serviceResponse.getResponseCode())) {
                            serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
                            serviceResponse.setFailCause(exception);
                        }

                        logger.error("Outbound Filter #{}# throw an Exception", filter.toString(), exception);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public ServiceResponse doFilter(ServiceRequest request) {
        ServiceResponse serviceResponse = null;
        try {
            // Inbound filters run before the service. An exception from either skips the rest of
            // the try and goes to the catch.
            doInboundFilter(request, serviceContext);
            serviceResponse = invokeService(request, serviceContext);
        } catch (Exception exception) {
            if (serviceResponse == null) {
                serviceResponse = new ServiceResponse();
            }
            // Validation failures get the code V_EC and keep their own message, such as the JSON
            // field error list. Other failures get FAIL and no message yet, so the lookup below
            // fills it in.
            if (exception instanceof ValidateFailException) {
                serviceResponse.setResponseCode(ValidationConstant.V_EC);
                serviceResponse.setResponseMsg(exception.getMessage());
            } else {
                serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
            }
            serviceResponse.setFailCause(exception);
            handleException(request, serviceResponse, serviceContext, exception);
        } finally {
            // Runs on both paths, so outbound filters see either the service result or the failure
            // response.
            doOutboundFilter(request, serviceResponse, serviceContext);
        }
        // The model is converted after the outbound filters, so they still see it as the bean
        // returned it.
        decorateModel(request, serviceResponse);

        if (serviceResponse.getResponseMsg() == null) {
            // Response codes double as message keys: a FAIL response with no message gets the
            // MessageSource text for the FAIL code in the request's locale. This getMessage has no
            // default, so Spring throws when the code has no entry.
            String message = messageSource.getMessage(serviceResponse.getResponseCode(), new Object[]{}, request.getLocale());
            serviceResponse.setResponseMsg(message);
        }

        return serviceResponse;
    }

    /**
     * Convert LOS Invoke result object to Map.
     *
     * @param request
     * @param serviceResponse
     */
    private void decorateModel(ServiceRequest request, ServiceResponse serviceResponse) {
        // If conversion fails, the model is dropped and the code is set to FAIL. The later lookup
        // in doFilter then supplies the FAIL message, unless a message was already set.
        Object model = serviceResponse.getModel();
        if (model == null) {
            return;
        }
        try {
            Object map = BeanToMap.toMap(model);
            serviceResponse.setModel(map);
        } catch (Exception e) {
            serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
            serviceResponse.setModel(null);
            logger.error("Convert LOS result data to Map exception, LOS serviceName: {}.", request.getServiceName(), e);
        }
    }
}
