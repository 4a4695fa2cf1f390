/*
 * Typed view over the Jetty Properties, with one getter per key. Each getter reads the Properties
 * again on every call, so changes to the passed object show through. Int, long and boolean values
 * are read through PropertiesUtil. Host values are trimmed to null; other strings are returned as
 * stored and are null when absent.
 */
package cn.talreren.protocol.http;

import cn.talreren.common.util.PropertiesUtil;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Jetty 的配置属性：类路径默认配置 def.jetty.properties，可被 box/&lt;box&gt;.jetty.properties 覆盖
 */
public class JettyConfigAttrs {

	/** 最大堆积请求数 */
	public static final String KEY_BLOCKING_QUEUE_MAXSIZE = "jetty.blocking.queue.maxsize";

	/** 最大线程数 */
	public static final String KEY_MAX_THREADS = "jetty.max.threads";

	/** 最小线程数 */
	public static final String KEY_MIN_THREADS = "jetty.min.threads";

	/** 线程空闲时间(ms) */
	public static final String KEY_THREAD_IDLE_TIMEOUT = "jetty.thread.idle.timeout";

	/** 线程名称 */
	public static final String KEY_JETTY_THREAD_NAME = "jetty.thread.name";

	/** 关闭时等待线程消耗完请求时间(ms) */
	public static final String KEY_JETTY_THREAD_POOL_STOP_TIMEOUT = "jetty.thread.pool.stop.timeout";

	/** request header size */
	public static final String KEY_REQUEST_HEADER_SIZE = "jetty.request.header.size";

	/** response header size */
	public static final String KEY_RESPONSE_HEADER_SIZE = "jetty.response.header.size";

	/** header cache size */
	public static final String KEY_HEADER_CACHE_SIZE = "jetty.header.cache.size";

	/** output buffer size */
	public static final String KEY_OUTPUT_BUFFER_SIZE = "jetty.output.buffer.size";

	/** acceptor 线程数，-1 由 jetty 决定 */
	public static final String KEY_ACCEPTORS = "jetty.acceptors";

	/** selector 线程数，-1 由 jetty 决定 */
	public static final String KEY_SELECTORS = "jetty.selectors";

	/** 连接器名称 */
	public static final String KEY_HTTP_CONNECTOR_NAME = "jetty.http.connector.name";

	/** 监听主机，为空时监听所有地址 */
	public static final String KEY_HOST = "jetty.host";

	/** 监听端口 */
	public static final String KEY_PORT = "jetty.port";

	/** 是否可复用地址 */
	public static final String KEY_REUSE_ADDRESS = "jetty.reuse.address";

	/** 连接空闲时间(ms) */
	public static final String KEY_CONNECTION_IDLE_TIMEOUT = "jetty.connection.idle.timeout";

	/** SO_LINGER，-1 为关闭 */
	public static final String KEY_SO_LINGER_TIME = "jetty.so.linger.time";

	/** 连接器关闭时，最大等待结束时间(ms) */
	public static final String KEY_CONNECTOR_STOP_TIMEOUT = "jetty.connector.stop.timeout";

	/** 是否启用 https */
	public static final String KEY_ENABLE_SSL = "jetty.enable.ssl";

	/** https 连接器名称 */
	public static final String KEY_HTTPS_CONNECTOR_NAME = "jetty.https.connector.name";

	/** https 监听主机，为空时监听所有地址 */
	public static final String KEY_SECURE_HOST = "jetty.secure.host";

	/** https 监听端口 */
	public static final String KEY_SECURE_PORT = "jetty.secure.port";

	/** 密钥库路径 */
	public static final String KEY_KEY_STORE_PATH = "jetty.key.store.path";

	/** 密钥库密码 */
	public static final String KEY_KEY_STORE_PASSWORD = "jetty.key.store.password";

	/** Web 上下文路径 */
	public static final String KEY_CONTEXT_PATH = "jetty.context.path";

	/** 是否启用 session */
	public static final String KEY_ENABLE_SESSION_FOR_JETTY = "jetty.enable.session";

	/** 上传文件最大字节数 */
	public static final String KEY_MAX_FILE_SIZE = "jetty.max.file.size";

	/** 静态文件目录 */
	public static final String KEY_WEBROOT = "jetty.webroot";

	/** 是否启用 websocket */
	public static final String KEY_ENABLE_WEBSOCKET_FOR_JETTY = "jetty.enable.websocket";

	/**
	 * Held by reference and shared with the caller; nothing here writes to it.
	 */
	private final Properties properties;

	public JettyConfigAttrs(Properties properties) {
		this.properties = properties;
	}

	public int getBlockingQueueMaxsize() {
		// Read as int with no range check, like the other thread-pool sizes below.
		return PropertiesUtil.getInt(properties, KEY_BLOCKING_QUEUE_MAXSIZE);
	}

	public int getMaxThreads() {
		// Nothing here checks that max threads is at least min threads; that is left to the pool
		// that uses them.
		return PropertiesUtil.getInt(properties, KEY_MAX_THREADS);
	}

	public int getMinThreads() {
		return PropertiesUtil.getInt(properties, KEY_MIN_THREADS);
	}

	public int getThreadIdleTimeout() {
		// int milliseconds, while the pool stop timeout below is long.
		return PropertiesUtil.getInt(properties, KEY_THREAD_IDLE_TIMEOUT);
	}

	public String getJettyThreadName() {
		// Returned as stored; used only as a name string.
		return properties.getProperty(KEY_JETTY_THREAD_NAME);
	}

	public long getJettyThreadPoolStopTimeout() {
		// long milliseconds, like the connection idle and connector stop timeouts below.
		return PropertiesUtil.getLong(properties, KEY_JETTY_THREAD_POOL_STOP_TIMEOUT);
	}

	public int getRequestHeaderSize() {
		// The header sizes and the buffer size are read as int, with no lower bound.
		return PropertiesUtil.getInt(properties, KEY_REQUEST_HEADER_SIZE);
	}

	public int getResponseHeaderSize() {
		return PropertiesUtil.getInt(properties, KEY_RESPONSE_HEADER_SIZE);
	}

	public int getHeaderCacheSize() {
		return PropertiesUtil.getInt(properties, KEY_HEADER_CACHE_SIZE);
	}

	public int getOutputBufferSize() {
		return PropertiesUtil.getInt(properties, KEY_OUTPUT_BUFFER_SIZE);
	}

	public int getAcceptors() {
		// Read as int; the key's comment gives the meaning of -1, which is passed through
		// unchanged.
		return PropertiesUtil.getInt(properties, KEY_ACCEPTORS);
	}

	public int getSelectors() {
		return PropertiesUtil.getInt(properties, KEY_SELECTORS);
	}

	public String getHttpConnectorName() {
		return properties.getProperty(KEY_HTTP_CONNECTOR_NAME);
	}

	public String getHost() {
		// trimToNull turns an empty or whitespace-only value into null, which the key's comment
		// treats as all addresses; for example, "  " gives null and " localhost " gives
		// "localhost".
		return StringUtils.trimToNull(properties.getProperty(KEY_HOST));
	}

	public int getPort() {
		// Read as int; no check that it lies in the valid port range.
		return PropertiesUtil.getInt(properties, KEY_PORT);
	}

	public boolean isReuseAddress() {
		return PropertiesUtil.getBoolean(properties, KEY_REUSE_ADDRESS);
	}

	public long getConnectionIdleTimeout() {
		return PropertiesUtil.getLong(properties, KEY_CONNECTION_IDLE_TIMEOUT);
	}

	public int getSoLingerTime() {
		// Read as int; the key's comment gives the meaning of -1.
		return PropertiesUtil.getInt(properties, KEY_SO_LINGER_TIME);
	}

	public long getConnectorStopTimeout() {
		return PropertiesUtil.getLong(properties, KEY_CONNECTOR_STOP_TIMEOUT);
	}

	public boolean isEnableSSL() {
		// When false, the https connector, secure host, port and key store values below are still
		// readable but meaningless to callers.
		return PropertiesUtil.getBoolean(properties, KEY_ENABLE_SSL);
	}

	public String getHttpsConnectorName() {
		return properties.getProperty(KEY_HTTPS_CONNECTOR_NAME);
	}

	public String getSecureHost() {
		// Same trimming as getHost: blank gives null and surrounding spaces are removed.
		return StringUtils.trimToNull(properties.getProperty(KEY_SECURE_HOST));
	}

	public int getSecurePort() {
		return PropertiesUtil.getInt(properties, KEY_SECURE_PORT);
	}

	public String getKeyStorePath() {
		// Returned as stored; the path is not resolved or checked for existence here.
		return properties.getProperty(KEY_KEY_STORE_PATH);
	}

	public String getKeyStorePassword() {
		// Returned as plain text from the Properties.
		return properties.getProperty(KEY_KEY_STORE_PASSWORD);
	}

	public String getContextPath() {
		// Returned as stored, with no normalization of leading or trailing slashes.
		return properties.getProperty(KEY_CONTEXT_PATH);
	}

	public boolean isEnableSessionForJetty() {
		return PropertiesUtil.getBoolean(properties, KEY_ENABLE_SESSION_FOR_JETTY);
	}

	public long getMaxFileSize() {
		// long, so upload limits beyond the int range can be configured.
		return PropertiesUtil.getLong(properties, KEY_MAX_FILE_SIZE);
	}

	public String getWebroot() {
		// Returned as stored; null when the key is absent.
		return properties.getProperty(KEY_WEBROOT);
	}

	public boolean isEnableWebsocketForJetty() {
		return PropertiesUtil.getBoolean(properties, KEY_ENABLE_WEBSOCKET_FOR_JETTY);
	}
}
