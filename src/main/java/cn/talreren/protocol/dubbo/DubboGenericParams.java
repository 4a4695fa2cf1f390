/*
 * Packs the LOS parameters, the caller's Locale and the caller's NDC request-id list into one map
 * under fixed keys. A Dubbo generic call can then carry them as its single argument. The receiving
 * side reads them back through the typed getters.
 */
package cn.talreren.protocol.dubbo;

import cn.talreren.common.util.NDC;
import cn.talreren.protocol.LocaleHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dubbo 泛化调用的唯一参数：LOS 参数，以及调用方的 Locale 与 NDC（请求 ID）。<br>
 * 继承 HashMap，Dubbo 泛化调用对其序列化与还原时保持本类型。
 */
public class DubboGenericParams extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private static final String KEY_PARAMS = "params";

	private static final String KEY_LOCALE = "locale";

	private static final String KEY_NDC = "ndc";

	/**
	 * With this constructor no keys are set, so each getter returns null.
	 */
	public DubboGenericParams() {
		super();
	}

	/**
	 * @param params LOS 参数，Locale 与 NDC 取自当前线程
	 */
	public DubboGenericParams(Map<?, ?> params) {
		put(KEY_PARAMS, params);
		// Locale and NDC are read from the current thread, so the object must be built on the
		// thread that issues the call.
		put(KEY_LOCALE, LocaleHolder.get());
		put(KEY_NDC, NDC.asList());
	}

	public Map<?, ?> getParams() {
		return (Map<?, ?>) get(KEY_PARAMS);
	}

	public Locale getLocale() {
		return (Locale) get(KEY_LOCALE);
	}

	/**
	 * The cast is unchecked; a value that is not a List fails here with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getNdc() {
		return (List<String>) get(KEY_NDC);
	}
}
