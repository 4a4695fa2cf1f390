/*
 * Serializable response holding a response code, a localized message, a result model and a failure
 * cause. The static factory fills only the code and message; the model and failure cause are set
 * afterwards through setters. The failure cause is excluded from fastjson output and input.
 */
package cn.talreren.service;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * 服务应答：应答码（ResponseCode）、应答消息、结果模型及失败原因
 */
public class ServiceResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String responseCode;

    private String responseMsg;

    /**
     * Must be serializable for Java serialization of the response to succeed.
     */
    private Object model;

    private Throwable failCause;

    /**
     * 以应答码创建应答，应答消息由 box 或 gear 的 MessageSource 按 Locale 解析，找不到时为应答码本身
     */
    public static ServiceResponse getServiceResponse(String responseCode, MessageSource messageSource, Locale locale, Object... args) {
        ServiceResponse serviceResponse = new ServiceResponse();
        serviceResponse.setResponseCode(responseCode);
        // The code is the starting message, so without a MessageSource the message equals the
        // code; for example, code X with a null messageSource gives message X.
        String message = responseCode;
        if (messageSource != null) {
            // Passing responseCode as the default message makes a missing key give the code
            // instead of an exception; a null locale falls back to the JVM default Locale.
            message = messageSource.getMessage(responseCode, args, responseCode, locale == null ? Locale.getDefault() : locale);
        }
        serviceResponse.setResponseMsg(message);
        return serviceResponse;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    /**
     * 失败原因只在进程内传递，不输出到 JSON 应答中
     */
    @JSONField(serialize = false, deserialize = false)
    public Throwable getFailCause() {
        return failCause;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setFailCause(Throwable failCause) {
        this.failCause = failCause;
    }

    @Override
    public String toString() {
        // Includes failCause even though JSON output leaves it out.
        return "ServiceResponse [responseCode=" + responseCode + ", responseMsg=" + responseMsg + ", model=" + model
                + ", failCause=" + failCause + "]";
    }
}
