/*
 * Converts a ServiceResponse to and from a DubboGenericResult, with values stored and read by key.
 * The throwable itself does not cross: only its message, or its toString when the message is null,
 * is stored. The receiving side rebuilds a plain LOException from that text, so the original
 * exception type and stack trace are lost.
 */
package cn.talreren.protocol.dubbo;

import cn.talreren.exception.LOException;
import cn.talreren.service.ServiceResponse;

/**
 * ServiceResponse 与 DubboGenericResult 的相互转换；失败原因以其消息传递，调用方还原为 LOException
 */
public class DubboResponseConverter {

	public static DubboGenericResult fromResponseToResult(ServiceResponse response) {
		DubboGenericResult result = new DubboGenericResult();
		result.put(DubboGenericResult.KEY_RESPONSE_CODE, response.getResponseCode());
		result.put(DubboGenericResult.KEY_RESPONSE_MSG, response.getResponseMsg());
		result.put(DubboGenericResult.KEY_MODEL, response.getModel());
		if (response.getFailCause() != null) {
			Throwable failCause = response.getFailCause();
			result.put(DubboGenericResult.KEY_FAIL_CAUSE, failCause.getMessage() != null ? failCause.getMessage() : failCause.toString());
		}
		return result;
	}

	public static ServiceResponse fromResultToResponse(DubboGenericResult result) {
		ServiceResponse response = new ServiceResponse();
		// The casts expect the code and the message to have been stored as strings; any other
		// value fails with ClassCastException.
		response.setResponseCode((String) result.get(DubboGenericResult.KEY_RESPONSE_CODE));
		response.setResponseMsg((String) result.get(DubboGenericResult.KEY_RESPONSE_MSG));
		response.setModel(result.get(DubboGenericResult.KEY_MODEL));
		Object failCause = result.get(DubboGenericResult.KEY_FAIL_CAUSE);
		if (failCause != null) {
			response.setFailCause(new LOException(failCause.toString()));
		}
		return response;
	}
}
