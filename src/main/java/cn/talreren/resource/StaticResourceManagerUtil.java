package cn.talreren.resource;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceLifecycleException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.listener.AbstractResourceChangeListener;
import cn.talreren.resource.listener.AbstractTreeResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StreamUtils;

/**
 * resource manager: classpath:// resources (read only) and zk:// resources (ZooKeeper nodes, through Curator)
 */
public class StaticResourceManagerUtil {
	public static final String RESOURCE_CONFIG_PATH = "resource_config_path";

	public static final String PANEL_CONFIG_FILE = "panel.properties";

	public static final String ZK_ADDRESS = "zk.address";

	public static final String SCHEME_CLASSPATH = "classpath";

	public static final String SCHEME_ZK = "zk";

	private static final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

	private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

	/**
	 * The single shared client; null until an address is configured, and null again after
	 * shutdownAll.
	 */
	private static CuratorFramework client;

	/**
	 * The address the current client was built from, compared on the next init to decide whether
	 * to keep that client.
	 */
	private static String zkAddress;

	/** key=url, value(key=listenerName, value=cache) */
	private static final Map<String, Map<String, CuratorCache>> listeners = new ConcurrentHashMap<String, Map<String, CuratorCache>>();

	/** key=url, value(key=listener, value=cache) */
	private static final Map<String, Map<TreeResourceChangeListener<String>, CuratorCache>> treeListeners = new ConcurrentHashMap<String, Map<TreeResourceChangeListener<String>, CuratorCache>>();

	/**
	 * reads zk.address from the panel.properties that resource_config_path names (the file, or the one in the folder);
	 * a second call with the same address keeps the running client
	 */
	public static synchronized void initResourceManager(Properties props) throws ResourceLifecycleException {
		String configPath = props.getProperty(RESOURCE_CONFIG_PATH);
		Properties panelProps = new Properties();
		try {
			// Spring's getFile also resolves classpath: and file: locations to a File; a path
			// naming a folder is completed with panel.properties.
			File configFile = ResourceUtils.getFile(configPath);
			if (configFile.isDirectory()) {
				configFile = new File(configFile, PANEL_CONFIG_FILE);
			}
			// Properties.load on a stream reads ISO-8859-1, so other characters must be escaped in
			// the file.
			try (InputStream is = new FileInputStream(configFile)) {
				panelProps.load(is);
			}
		} catch (IOException e) {
			throw new ResourceLifecycleException("fail to read resource config:" + configPath, e);
		}
		// trimToNull turns a missing, empty or blank address into null, which means no ZooKeeper
		// at all.
		String address = StringUtils.trimToNull(panelProps.getProperty(ZK_ADDRESS));
		// When a client is live and the address is the same, both the client and its listeners are
		// kept; for example, two init calls that read the same address connect only once.
		if (client != null && StringUtils.equals(address, zkAddress)) {
			return;
		}
		// Every other case, including a changed or removed address, first closes all caches and
		// the old client, so listeners registered earlier are dropped, not moved to the new
		// client.
		shutdownAll();
		if (address != null) {
			lifecycleLogger.info("ResourceManager connects to zookeeper #{}#.", address);
			// Retries with exponential backoff from a 1000 ms base, at most 3 times.
			client = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
			// start connects in the background. zkAddress is set only after the client exists, so
			// a null address leaves both fields null.
			client.start();
			zkAddress = address;
		}
	}

	/**
	 * Closes the caches before the client they use, then resets both fields so that getClient
	 * fails until the next init.
	 */
	public static synchronized void shutdownAll() {
		for (Map<String, CuratorCache> caches : listeners.values()) {
			caches.values().forEach(CuratorCache::close);
		}
		for (Map<TreeResourceChangeListener<String>, CuratorCache> caches : treeListeners.values()) {
			caches.values().forEach(CuratorCache::close);
		}
		listeners.clear();
		treeListeners.clear();
		if (client != null) {
			lifecycleLogger.info("ResourceManager closes zookeeper client #{}#.", zkAddress);
			client.close();
		}
		client = null;
		zkAddress = null;
	}

	@SuppressWarnings("rawtypes")
	public static Resource get(ResourceURL url, Charset charset, Class<?> type) throws LOResourceException {
		// Only String is supported, and this is checked before the scheme. A zk read returns a
		// StringResource with null content when the node is missing or holds no data, instead of
		// throwing.
		if (type != String.class) {
			throw new ResourceNotSupportException("resource type not supported:" + type);
		}
		if (isClasspath(url)) {
			InputStream is = ClassUtils.getDefaultClassLoader().getResourceAsStream(url.getPath());
			if (is == null) {
				throw new ResourceNotFoundException("resource not found:" + url);
			}
			// The stream is rebound in try-with-resources so it is closed after reading, even when
			// reading fails.
			try (InputStream in = is) {
				return new StringResource(url, StreamUtils.copyToString(in, charset));
			} catch (IOException e) {
				throw new LOResourceException("fail to read resource:" + url, e);
			}
		}
		String path = zkPath(url);
		CuratorFramework zkClient = getClient();
		try {
			// Curator's forPath declares Exception, hence the broad catch after the NoNode case.
			byte[] data = zkClient.getData().forPath(path);
			return new StringResource(url, data == null ? null : new String(data, charset));
		} catch (KeeperException.NoNodeException e) {
			return new StringResource(url, null);
		} catch (Exception e) {
			throw new LOResourceException("fail to get resource:" + url, e);
		}
	}

	public static void set(Resource<String> resource, Charset charset) throws LOResourceException {
		String path = zkPath(resource.getURL());
		// A null value is written as an empty byte array, so the node still exists with empty
		// content.
		byte[] data = resource.get() == null ? new byte[0] : resource.get().getBytes(charset);
		CuratorFramework zkClient = getClient();
		try {
			// Creates the node, with any missing parents, when it is absent; otherwise overwrites
			// its data. A node created by someone else between the two steps surfaces as
			// LOResourceException.
			if (zkClient.checkExists().forPath(path) == null) {
				zkClient.create().creatingParentsIfNeeded().forPath(path, data);
			} else {
				zkClient.setData().forPath(path, data);
			}
		} catch (Exception e) {
			throw new LOResourceException("fail to set resource:" + resource.getURL(), e);
		}
	}

	public static void add(Resource<String> resource, Charset charset) throws LOResourceException {
		String path = zkPath(resource.getURL());
		byte[] data = resource.get() == null ? new byte[0] : resource.get().getBytes(charset);
		CuratorFramework zkClient = getClient();
		try {
			// Unlike set, an existing node is not overwritten: create fails, and the failure is
			// wrapped.
			zkClient.create().creatingParentsIfNeeded().forPath(path, data);
		} catch (Exception e) {
			throw new LOResourceException("fail to add resource:" + resource.getURL(), e);
		}
	}

	/**
	 * @return true if the resource was there
	 */
	public static boolean delete(ResourceURL url) throws LOResourceException {
		String path = zkPath(url);
		CuratorFramework zkClient = getClient();
		try {
			// deletingChildrenIfNeeded removes the whole subtree; a missing node gives false
			// rather than an error.
			zkClient.delete().deletingChildrenIfNeeded().forPath(path);
			return true;
		} catch (KeeperException.NoNodeException e) {
			return false;
		} catch (Exception e) {
			throw new LOResourceException("fail to delete resource:" + url, e);
		}
	}

	public static boolean exists(ResourceURL url) throws LOResourceException {
		// Class path existence is a local lookup by path; zk existence asks the server and needs
		// the client.
		if (isClasspath(url)) {
			return ClassUtils.getDefaultClassLoader().getResource(url.getPath()) != null;
		}
		String path = zkPath(url);
		CuratorFramework zkClient = getClient();
		try {
			return zkClient.checkExists().forPath(path) != null;
		} catch (Exception e) {
			throw new LOResourceException("fail to check resource:" + url, e);
		}
	}

	public static synchronized void addListener(ResourceURL url, final AbstractResourceChangeListener<String> listener) throws LOResourceException {
		String path = zkPath(url);
		// SINGLE_NODE_CACHE watches this node only, not its children.
		CuratorCache cache = CuratorCache.build(getClient(), path, CuratorCache.Options.SINGLE_NODE_CACHE);
		// Fires on creation and on change, never on deletion, so a removed node gives this
		// listener no callback. afterInitialized keeps the cache's initial load from reaching the
		// listener, so only later changes are delivered.
		cache.listenable().addListener(CuratorCacheListener.builder().forCreatesAndChanges((oldNode, node) -> {
			String value = decode(node);
			runAs(listener.getListenerClassLoader(), () -> listener.onResourceChanged(value));
		}).afterInitialized().build());
		// Keyed by listener name, so adding a second listener with the same name on the same URL
		// closes the first.
		start(listeners, url, listener.getName(), cache);
	}

	public static synchronized void removeListener(ResourceURL url, String name) throws LOResourceException {
		// Called only for its scheme check: a classpath or unknown scheme throws here, before any
		// lookup.
		zkPath(url);
		// Removing a name that is not registered does nothing.
		close(listeners, url, name);
	}

	public static synchronized void addTreeListener(ResourceURL url, final TreeResourceChangeListener<String> listener) throws LOResourceException {
		String path = zkPath(url);
		// Built without options, the cache covers the node and all of its descendants.
		CuratorCache cache = CuratorCache.build(getClient(), path);
		// As in addListener, afterInitialized holds back the events of the initial load.
		cache.listenable().addListener(CuratorCacheListener.builder()
				.forCreates(node -> fireTree(listener, TreeResourceChangeListener.EventType.ADDED, node))
				.forChanges((oldNode, node) -> fireTree(listener, TreeResourceChangeListener.EventType.UPDATED, node))
				.forDeletes(node -> fireTree(listener, TreeResourceChangeListener.EventType.REMOVED, node))
				.afterInitialized().build());
		// Keyed by the listener object itself, so removal needs an instance that is equal under
		// the listener's own equals.
		start(treeListeners, url, listener, cache);
	}

	public static synchronized void removeTreeListener(ResourceURL url, TreeResourceChangeListener<String> listener) throws LOResourceException {
		zkPath(url);
		close(treeListeners, url, listener);
	}

	/**
	 * keeps the listener's cache under its url and key, closing the one it replaces, and starts it
	 */
	private static <K> void start(Map<String, Map<K, CuratorCache>> caches, ResourceURL url, K key, CuratorCache cache) {
		// computeIfAbsent creates the per-URL map on first use. The outer key is url.toString(),
		// so two URLs spelled differently are kept apart even if they name the same node.
		CuratorCache old = caches.computeIfAbsent(url.toString(), k -> new ConcurrentHashMap<K, CuratorCache>()).put(key, cache);
		// The replaced cache is closed before the new one starts, so one watcher runs per key.
		if (old != null) {
			old.close();
		}
		cache.start();
	}

	private static <K> void close(Map<String, Map<K, CuratorCache>> caches, ResourceURL url, K key) {
		Map<K, CuratorCache> urlCaches = caches.get(url.toString());
		// Emptied per-URL maps stay in the outer map until shutdownAll clears it.
		CuratorCache cache = urlCaches == null ? null : urlCaches.remove(key);
		if (cache != null) {
			cache.close();
		}
	}

	private static void fireTree(TreeResourceChangeListener<String> listener, TreeResourceChangeListener.EventType type, ChildData node) {
		// Listeners with no class loader of their own run with the loader of their class.
		ClassLoader classLoader = listener instanceof AbstractTreeResourceChangeListener
				? ((AbstractTreeResourceChangeListener<String>) listener).getListenerClassLoader() : listener.getClass().getClassLoader();
		String data = decode(node);
		// The path passed on is the full ZooKeeper path; for example, a child b under zk URL path
		// a arrives as /a/b.
		runAs(classLoader, () -> listener.onResourceChanged(type, node.getPath(), data));
	}

	private static void runAs(ClassLoader classLoader, Runnable runnable) {
		// The listener's loader is swapped in here and the previous one is restored in finally,
		// even when the listener throws.
		ClassLoader old = CommonUtils.overrideThreadContextClassLoader(classLoader);
		try {
			runnable.run();
		} catch (RuntimeException e) {
			lifecycleLogger.error("ResourceManager listener failed.", e);
		} finally {
			CommonUtils.overrideThreadContextClassLoader(old);
		}
	}

	private static String decode(ChildData node) {
		// A node with no data decodes to null. Decoding is always UTF-8 here, unlike get, which
		// takes a charset.
		return node.getData() == null ? null : new String(node.getData(), DEFAULT_CHARSET);
	}

	private static boolean isClasspath(ResourceURL url) throws ResourceNotSupportException {
		// The scheme must match exactly, case included; anything other than classpath or zk is
		// rejected.
		if (SCHEME_CLASSPATH.equals(url.getScheme())) {
			return true;
		}
		if (SCHEME_ZK.equals(url.getScheme())) {
			return false;
		}
		throw new ResourceNotSupportException("resource scheme not supported:" + url);
	}

	/**
	 * the zookeeper node of a zk:// url; a classpath:// url is read only
	 */
	private static String zkPath(ResourceURL url) throws ResourceNotSupportException {
		if (isClasspath(url)) {
			throw new ResourceNotSupportException("classpath resource is read only:" + url);
		}
		// Adds a leading slash when it is missing; for example, a/b becomes /a/b, while /a/b stays
		// as it is.
		return url.getPath().startsWith("/") ? url.getPath() : "/" + url.getPath();
	}

	/**
	 * Synchronized on the class, like initResourceManager and shutdownAll, so it sees the client
	 * they last set.
	 */
	private static synchronized CuratorFramework getClient() throws LOResourceException {
		if (client == null) {
			throw new LOResourceException(ZK_ADDRESS + " is not set, zookeeper resources are not available");
		}
		return client;
	}
}
