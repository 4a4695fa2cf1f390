/*
 * Shared helpers for protocol clients. checkServiceConfig checks the gear name, then the config,
 * then its callee name, and returns the first failure as a FAIL ServiceResponse built by
 * getFailServiceResponseByMsg, or null when all pass. getFailFutureServiceResponse wraps such a
 * response in an already completed future for asynchronous callers.
 */
package cn.talreren.protocol;

import cn.talreren.common.ResponseCode;
import cn.talreren.exception.LOException;
import cn.talreren.service.LOSClient;
import cn.talreren.service.ServiceResponse;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

/**
 * 各协议客户端共用的参数检测与失败应答
 */
public class ProtocolClientUtil {

    /**
     * @return 参数不合法时的失败应答，合法时为 null
     */
    public static ServiceResponse checkServiceConfig(String gearName, Properties serviceConfig) {
        // isBlank counts null, empty and whitespace-only text as missing.
        if (StringUtils.isBlank(gearName)) {
            return getFailServiceResponseByMsg("gearName is empty.");
        }
        if (serviceConfig == null) {
            return getFailServiceResponseByMsg("serviceConfig is null.");
        }
        if (StringUtils.isBlank(serviceConfig.getProperty(LOSClient.CALLEE_NAME))) {
            return getFailServiceResponseByMsg("calleename is empty.");
        }
        return null;
    }

    public static ServiceResponse getFailServiceResponseByMsg(String msg) {
        ServiceResponse serviceResponse = new ServiceResponse();
        serviceResponse.setResponseCode(ResponseCode.FAIL.getValue());
        serviceResponse.setResponseMsg(msg);
        // The fail cause carries the same message, so callers reading either one see the same
        // text.
        serviceResponse.setFailCause(new LOException(msg));
        return serviceResponse;
    }

    public static Future<ServiceResponse> getFailFutureServiceResponse(ServiceResponse serviceResponse) {
        return CompletableFuture.completedFuture(serviceResponse);
    }
}
