/*
 * Carries a ServiceResponse's fields as map entries under package-private keys, so a Dubbo generic
 * call returns a plain map; the class adds no methods.
 */
package cn.talreren.protocol.dubbo;

import java.util.HashMap;

/**
 * Dubbo 泛化调用的结果，承载 ServiceResponse 的应答码、应答消息、结果模型与失败原因（消息）。<br>
 * 继承 HashMap，Dubbo 泛化调用对其序列化时保持本类型。
 */
public class DubboGenericResult extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	static final String KEY_RESPONSE_CODE = "responseCode";

	static final String KEY_RESPONSE_MSG = "responseMsg";

	static final String KEY_MODEL = "model";

	static final String KEY_FAIL_CAUSE = "failCause";
}
