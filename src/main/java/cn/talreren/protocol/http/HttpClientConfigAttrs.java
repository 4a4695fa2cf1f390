/*
 * Typed view over the HttpClient Properties, with one getter per key. Each getter reads the
 * Properties again on every call, so changes to the passed object show through. Int, long and
 * boolean values are read through PropertiesUtil. String values such as charset, custom DNS and
 * proxy host are read straight from Properties and are null when the key is absent.
 */
package cn.talreren.protocol.http;

import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.PropertiesUtil;

import java.util.Map;
import java.util.Properties;

/**
 * HttpClient 的配置属性：类路径默认配置 def.httpclient.properties，可被 box/&lt;box&gt;.httpclient.properties 覆盖
 */
public class HttpClientConfigAttrs {

	/** https 是否校验主机名 */
	public static final String KEY_VERIFY_HOSTNAME_OR_NOT = "httpclient.verify.hostname";

	/** 是否使用自定义 DNS */
	public static final String KEY_CUSTOM_DNS_RESOLVE_OR_NOT = "httpclient.custom.dns.resolve";

	/** 自定义 DNS：host1=ip1,host2=ip2 */
	public static final String KEY_CUSTOM_DNS = "httpclient.custom.dns";

	/** TCP_NODELAY */
	public static final String KEY_TCP_NO_DELAY = "httpclient.tcp.no.delay";

	/** SO_LINGER，-1 为关闭 */
	public static final String KEY_SO_LINGER = "httpclient.so.linger";

	/** 连接 socket 超时(ms) */
	public static final String KEY_CONNECTION_SOCKET_TIMEOUT = "httpclient.connection.socket.timeout";

	/** 空闲多久后校验连接(ms) */
	public static final String KEY_VALIDATE_AFTER_INACTIVITY = "httpclient.validate.after.inactivity";

	/** 最大 header 个数 */
	public static final String KEY_MAX_HEADER_COUNT = "httpclient.max.header.count";

	/** 最大行长度 */
	public static final String KEY_MAX_LINE_LENGTH = "httpclient.max.line.length";

	/** 编码 */
	public static final String KEY_CHARSET = "httpclient.charset";

	/** 缓冲大小 */
	public static final String KEY_BUFFER_SIZE = "httpclient.buffer.size";

	/** 连接池最大连接数 */
	public static final String KEY_MAX_TOTAL = "httpclient.max.total";

	/** 每个路由最大连接数 */
	public static final String KEY_MAX_PER_ROUTE = "httpclient.max.per.route";

	/** Expect: 100-continue */
	public static final String KEY_EXPECT_CONTINUE_ENABLED = "httpclient.expect.continue.enabled";

	/** 读超时(ms) */
	public static final String KEY_SOCKET_TIMEOUT = "httpclient.socket.timeout";

	/** 连接超时(ms) */
	public static final String KEY_CONNECT_TIMEOUT = "httpclient.connect.timeout";

	/** 从连接池取连接的超时(ms) */
	public static final String KEY_CONNECTION_REQUEST_TIMEOUT = "httpclient.connection.request.timeout";

	/** 空闲多久的连接被清理(ms) */
	public static final String KEY_EVICT_IDLE_CONNECTIONS = "httpclient.evict.idle.connections";

	/** 是否清理过期连接 */
	public static final String KEY_EVICT_EXPIRED_CONNECTIONS = "httpclient.evict.expired.connections";

	/** 是否使用代理 */
	public static final String KEY_ENABLE_PROXY = "httpclient.enable.proxy";

	/** 代理主机 */
	public static final String KEY_PROXY_IP = "httpclient.proxy.ip";

	/** 代理端口 */
	public static final String KEY_PROXY_PORT = "httpclient.proxy.port";

	/** 下载文件最大字节数 */
	public static final String KEY_MAX_FILE_SIZE = "httpclient.max.file.size";

	/**
	 * Held by reference and shared with the caller; nothing here writes to it.
	 */
	private final Properties properties;

	public HttpClientConfigAttrs(Properties properties) {
		this.properties = properties;
	}

	public boolean isVerifyHostnameOrNot() {
		// Read through PropertiesUtil.getBoolean, like the other flags in this class.
		return PropertiesUtil.getBoolean(properties, KEY_VERIFY_HOSTNAME_OR_NOT);
	}

	public boolean isCustomDNSResolveOrNot() {
		return PropertiesUtil.getBoolean(properties, KEY_CUSTOM_DNS_RESOLVE_OR_NOT);
	}

	public Map<String, String> getCustomDNS() {
		return CommonUtils.fromStringToMap(properties.getProperty(KEY_CUSTOM_DNS));
	}

	public boolean isTcpNoDelay() {
		return PropertiesUtil.getBoolean(properties, KEY_TCP_NO_DELAY);
	}

	public int getSoLinger() {
		// Read as int; the key's comment gives the meaning of -1.
		return PropertiesUtil.getInt(properties, KEY_SO_LINGER);
	}

	public int getConnectionSocketTimeout() {
		// This and the other timeout getters return raw millisecond counts with no range check.
		return PropertiesUtil.getInt(properties, KEY_CONNECTION_SOCKET_TIMEOUT);
	}

	public int getValidateAfterInactivity() {
		return PropertiesUtil.getInt(properties, KEY_VALIDATE_AFTER_INACTIVITY);
	}

	public int getMaxHeaderCount() {
		return PropertiesUtil.getInt(properties, KEY_MAX_HEADER_COUNT);
	}

	public int getMaxLineLength() {
		return PropertiesUtil.getInt(properties, KEY_MAX_LINE_LENGTH);
	}

	public String getCharset() {
		// Returned as stored, untrimmed and unvalidated; resolving the charset name is left to the
		// caller.
		return properties.getProperty(KEY_CHARSET);
	}

	public int getBufferSize() {
		return PropertiesUtil.getInt(properties, KEY_BUFFER_SIZE);
	}

	public int getMaxTotal() {
		// Pool-wide limit; getMaxPerRoute below limits each route within it.
		return PropertiesUtil.getInt(properties, KEY_MAX_TOTAL);
	}

	public int getMaxPerRoute() {
		return PropertiesUtil.getInt(properties, KEY_MAX_PER_ROUTE);
	}

	public boolean isExpectContinueEnabled() {
		return PropertiesUtil.getBoolean(properties, KEY_EXPECT_CONTINUE_ENABLED);
	}

	public int getSocketTimeout() {
		// The socket, connect and connection-request timeouts are read as int, while the
		// idle-eviction time below is read as long.
		return PropertiesUtil.getInt(properties, KEY_SOCKET_TIMEOUT);
	}

	public int getConnectTimeout() {
		return PropertiesUtil.getInt(properties, KEY_CONNECT_TIMEOUT);
	}

	public int getConnectionRequestTimeout() {
		return PropertiesUtil.getInt(properties, KEY_CONNECTION_REQUEST_TIMEOUT);
	}

	public long getEvictIdleConnections() {
		// long, unlike the int timeouts above; the value is in milliseconds.
		return PropertiesUtil.getLong(properties, KEY_EVICT_IDLE_CONNECTIONS);
	}

	public boolean isEvictExpiredConnections() {
		return PropertiesUtil.getBoolean(properties, KEY_EVICT_EXPIRED_CONNECTIONS);
	}

	public boolean isEnableProxy() {
		// The proxy IP and port getters below are read whether or not this flag is true, so
		// callers must check it first.
		return PropertiesUtil.getBoolean(properties, KEY_ENABLE_PROXY);
	}

	public String getProxyIP() {
		// Raw string, not trimmed, unlike the Jetty host getters.
		return properties.getProperty(KEY_PROXY_IP);
	}

	public int getProxyPort() {
		return PropertiesUtil.getInt(properties, KEY_PROXY_PORT);
	}

	public long getMaxFileSize() {
		// long, so file-size limits beyond the int range can be configured.
		return PropertiesUtil.getLong(properties, KEY_MAX_FILE_SIZE);
	}
}
