/*
 * Serializable bean carrying a service name, the caller's Locale, a parameter map and a JMX flag.
 * All fields are set through setters; the object fields are null until then.
 */
package cn.talreren.service;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * 服务请求：服务名、调用方 Locale、参数
 */
public class ServiceRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serviceName;

    /**
     * A null Locale is kept as null; resolving a default is left to the code that reads it.
     */
    private Locale locale;

    /**
     * Its keys and values must be serializable for Java serialization of the request to succeed.
     */
    private Map<?, ?> parameters;

    /**
     * Stays false until setInvokeByJMX(true) is called.
     */
    private boolean invokeByJMX;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Map<?, ?> getParameters() {
        return parameters;
    }

    public void setParameters(Map<?, ?> parameters) {
        this.parameters = parameters;
    }

    public boolean isInvokeByJMX() {
        return invokeByJMX;
    }

    public void setInvokeByJMX(boolean invokeByJMX) {
        this.invokeByJMX = invokeByJMX;
    }

    @Override
    public String toString() {
        // Prints the whole parameter map.
        return "ServiceRequest [serviceName=" + serviceName + ", locale=" + locale + ", parameters=" + parameters
                + ", invokeByJMX=" + invokeByJMX + "]";
    }
}
