/*
 * Wraps Fastjson to turn objects into JSON text and back, and adds one package prefix to
 * Fastjson's global autotype accept list.
 */
package cn.talreren.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;

import java.util.Map;

public class LOJsonUtil {

	public static void addFastjsonAutotypeWhiteList() {
		// This changes the global parser config, so it affects every Fastjson parse in the
		// process, not only calls made through this class.
		ParserConfig.getGlobalInstance().addAccept("cn.talreren.process.");
	}

	public static String objectToJsonString(Object object) {
		return JSON.toJSONString(object);
	}

	public static Map<?, ?> jsonStringToMap(String json) {
		return JSON.parseObject(json, Map.class);
	}

	public static <T> T jsonStringToObject(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

}
