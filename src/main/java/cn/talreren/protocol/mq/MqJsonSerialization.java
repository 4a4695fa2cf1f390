/*
 * Converts objects to and from fastjson text encoded in the named charset; serialize embeds the
 * class name, and deserialize parses into the given class.
 */
package cn.talreren.protocol.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.Charset;

public class MqJsonSerialization {

	public static <T> T deserialize(Class<T> clazz, byte[] bytes,String charset) {
		String text = new String(bytes, Charset.forName(charset));
		return JSON.parseObject(text, clazz);
	}
	
	public static byte[] serialize(Object value,String charset) {
		String text = JSON.toJSONString(value, SerializerFeature.WriteClassName);
		return text.getBytes(Charset.forName(charset));
	}
}
