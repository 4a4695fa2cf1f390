/*
 * Exposes panel URLs as string content stored behind StaticResourceManagerUtil. Every read, write,
 * delete, existence check and listener call first turns the PanelURL into a full protocol URL with
 * getStringURL, wraps it as a ResourceURL, delegates to the resource manager and rethrows resource
 * exceptions as LOException. The constructor picks the config file; initInternal loads the
 * charset, default protocol, URL prefix and accepted suffixes from it and compiles both URL
 * patterns; startInternal initializes the resource manager with the same file, so URL handling
 * works only after init. Listener calls on one URL are serialized by reentrant locks kept in
 * listenerLocks, and config listeners are also kept by name per URL so stopInternal can unregister
 * them.
 */
package cn.talreren.panel;

import cn.talreren.common.LifecycleBase;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.common.util.LogUtil;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LifecycleException;
import cn.talreren.exception.NotSupportException;
import cn.talreren.exception.PanelFileNotFoundException;
import cn.talreren.panel.listener.PanelChangeListener;
import cn.talreren.panel.listener.PanelTreeChangeListener;
import cn.talreren.resource.Resource;
import cn.talreren.resource.ResourceURL;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.resource.StringResource;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

@SuppressWarnings("rawtypes")
public class DefaultPanel extends LifecycleBase implements Panel{
	private Logger logger = LoggerFactory.getLogger(DefaultPanel.class);
	/**
	 * Charset for get/set/add calls made without one; initInternal replaces it with the configured
	 * charset and keeps this value when none is set.
	 */
	private Charset charset = Charset.forName("UTF-8");
	private String defaultProtocol = "zk";
	/**
	 * Path inserted between the protocol and the URL; initInternal makes a non-empty value end
	 * with "/".
	 */
	private String defaultURLPrefix = "";
	/**
	 * Suffixes that let a URL without protocol be completed; a "*" entry accepts any such URL.
	 * Built in initInternal.
	 */
	private List<String> adapteSuffixList;
	/**
	 * Bare file name; the constructor either joins it to the configured directory or replaces it
	 * with the classpath default.
	 */
	private String configURL = "panel.properties";
	private String classpathConfigURL = "classpath:cn/talreren/panel/_panel_default.properties";
	private Pattern protocolURLPattern;
	private Pattern noProtocolURLPattern;
	
	private Map<String, Map<String, PanelChangeListener>> listeners;//key=stringURL, value(key=listenerName, value=listener)
	private ConcurrentHashMap<String, ReentrantLock> listenerLocks;//key=stringURL
	
	/**
	 * Chooses the config file that initInternal reads and startInternal hands to the resource
	 * manager. With panel.config.url set to "/etc/app" on a Unix system the result is
	 * "/etc/app/panel.properties"; without that attribute the bundled classpath file is used.
	 */
	public DefaultPanel(PanelAttrs attrs) throws LifecycleException {
		String configPath = attrs.getAttr(PanelAttrs.PANEL_CONFIG_URL);
		if(configPath == null){
			logger.warn("panel.config.url is null, use classpath config file:" + classpathConfigURL);
			this.configURL = classpathConfigURL;
		}else{
			configURL = configPath + File.separator + configURL;
		}
	}
	
	@Override
	public String get(PanelURL url) throws LOException {
		return get(url, charset);
	}

	@Override
	public String get(PanelURL url, Charset charset) throws LOException {
		// The URL is normalized first, so an unsupported or malformed URL fails with
		// NotSupportException before the resource manager is touched.
		String stringURL = getStringURL(url);
		LogUtil.debug(logger, "panel get url:{}", stringURL);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		Resource<String> resource;
		try {
			@SuppressWarnings("unchecked")
			Resource<String> tmpRes = StaticResourceManagerUtil.get(resourceURL, charset, String.class);
			resource = tmpRes;
			LogUtil.debug(logger, "##################################");
			LogUtil.debug(logger, "url:{}", stringURL);
			LogUtil.debug(logger, "data:\n{}", resource.get());
			LogUtil.debug(logger, "##################################");
		} catch (ResourceNotFoundException e) {
			throw new PanelFileNotFoundException(e);
		} catch (LOResourceException e) {
			throw new LOException(e);
		}
		return resource.get();
	}

	@Override
	public void set(PanelURL url, String value) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		// The value travels wrapped as a StringResource and is encoded with the panel's current
		// charset.
		Resource<String> stringResource = new StringResource(resourceURL, value);
		try {
			StaticResourceManagerUtil.set(stringResource, charset);
		} catch (LOResourceException e) {
			throw new LOException(e);
		}
	}

	@Override
	public void set(PanelURL url, String value, Charset charset) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		StringResource resource = new StringResource(resourceURL, value);
		try {
			StaticResourceManagerUtil.set(resource, charset);
		} catch (LOResourceException e) {
			throw new LOException(e);
		}
	}

	@Override
	public void add(PanelURL url, String value) throws LOException {
		add(url, value, charset);
	}

	@Override
	public void add(PanelURL url, String value, Charset charset) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		StringResource resource = new StringResource(resourceURL, value);
		try {
			StaticResourceManagerUtil.add(resource, charset);
		} catch (LOResourceException e) {
			throw new LOException(e);
		}
	}

	@Override
	public boolean delete(PanelURL url) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		try {
			// Returns the resource manager's own result unchanged.
			return StaticResourceManagerUtil.delete(resourceURL);
		} catch (LOResourceException e) {
			throw new LOException(e);
		}
	}

	@Override
	public boolean exist(PanelURL url) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		try {
			return StaticResourceManagerUtil.exists(resourceURL);
		} catch (LOResourceException e) {
			throw new LOException(e);
		}
	}

	@Override
	public void addConfigChangeListener(PanelURL url, PanelChangeListener listener) throws LOException {
		String stringURL = getStringURL(url);
		// Holding the per-URL lock keeps the same-name check, the backend registration and the map
		// update from interleaving with other listener calls on this URL.
		ReentrantLock lock = lockListenerLock(stringURL);
		try {
			Map<String, PanelChangeListener> listenerMap = listeners.get(stringURL);
			if(listenerMap == null){
				listenerMap = new ConcurrentHashMap<String, PanelChangeListener>();
				listeners.put(stringURL, listenerMap);
			}
			PanelChangeListener oldListener = listenerMap.get(listener.getName());
			// A second listener with the same name replaces the first. removeConfigChangeListener
			// re-enters the held lock (hold count 2), so it unregisters the old listener but
			// leaves the lock in place for this call.
			if(oldListener != null){//disallow same name listener
				removeConfigChangeListener(url, listener.getName());
				listenerMap.remove(listener.getName());
				logger.warn("duplicate listener found, remove the old one, url:{}, name:{}", url, listener.getName());
			}
			ResourceURL resourceURL = new ResourceURL(stringURL);
			try {
				// The resource manager gets a wrapper, not the listener itself; later removal goes
				// by listener name.
				StaticResourceManagerUtil.addListener(resourceURL, new PanelResourceChangeListener(listener));
			} catch (ResourceNotSupportException e) {
				LogUtil.warn(logger, e.getMessage());
			} catch (LOResourceException e) {
				throw new LOException(e);
			}
			// Stored only after the backend registration succeeded or was unsupported; any other
			// failure throws and leaves this name out of the map.
			listenerMap.put(listener.getName(), listener);
		} finally{
			lock.unlock();
		}
	}

	@Override
	public void removeConfigChangeListener(PanelURL url, String listenerName) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		ReentrantLock lock = lockListenerLock(stringURL);
		try {
			Map<String, PanelChangeListener> listenerMap = listeners.get(stringURL);
			// With no map for this URL, nothing was registered through this panel, so the call
			// only takes and releases the lock.
			if(listenerMap != null){
				try {
					StaticResourceManagerUtil.removeListener(resourceURL, listenerName);
				} catch(ResourceNotSupportException e){
					LogUtil.warn(logger, e.getMessage());
				} catch (LOResourceException e) {
					throw new LOException(e);
				}
				listenerMap.remove(listenerName);
				// The lock is dropped from listenerLocks only when this call is its sole holder.
				// When reached from addConfigChangeListener the hold count is 2, and the outer
				// caller is about to add to the same map.
				if(listenerMap.isEmpty() && lock.getHoldCount() == 1){//not while addConfigChangeListener holds it
					removeListenerLock(stringURL, lock);
				}
			}
		} finally  {
			lock.unlock();
		}
	}

	@Override
	public void addTreeChangeListener(PanelURL url, PanelTreeChangeListener listener) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		// Tree listeners share the per-URL lock with config listeners but are not recorded in
		// listeners, so stopInternal does not remove them.
		ReentrantLock lock = lockListenerLock(stringURL);
		try {
			TreeResourceChangeListener<String> treeResourceChangeListener = new PanelTreeResourceChangeListener(listener);
			try {
				StaticResourceManagerUtil.addTreeListener(resourceURL, treeResourceChangeListener);
			} catch (LOResourceException e) {
				throw new LOException(e);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void removeTreeChangeListener(PanelURL url, PanelTreeChangeListener listener) throws LOException {
		String stringURL = getStringURL(url);
		ResourceURL resourceURL = new ResourceURL(stringURL);
		ReentrantLock lock = lockListenerLock(stringURL);
		try {
			// The wrapper's equals and hashCode depend only on the wrapped listener, so this fresh
			// wrapper is equal to the one passed to addTreeListener for the same listener.
			TreeResourceChangeListener<String> treeResourceChangeListener = new PanelTreeResourceChangeListener(listener);
			try {
				StaticResourceManagerUtil.removeTreeListener(resourceURL, treeResourceChangeListener);
			} catch (LOResourceException e) {
				throw new LOException(e);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the lock mapped to lockKey, creating it if absent; putIfAbsent makes concurrent
	 * callers racing on a new key all get the same instance.
	 */
	private ReentrantLock getListenerLock(String lockKey){
		ReentrantLock lock = listenerLocks.get(lockKey);
		if(lock != null){
			return lock;//exist, return
		}
		lock = new ReentrantLock();
		ReentrantLock existLock = listenerLocks.putIfAbsent(lockKey, lock);
		if(existLock == null){
			return lock;//put ok,return
		}else{
			return existLock;//return new lock fail,means some thread create/put, so return old lock
		}
	}
	
	/**
	 * Returns the current lock for lockKey, already held by this thread; callers must unlock it in
	 * a finally block.
	 */
	private ReentrantLock lockListenerLock(String lockKey){
		ReentrantLock lock = getListenerLock(lockKey);
		lock.lock();
		// While this thread waited, removeListenerLock may have dropped this lock from the map, so
		// later callers would lock a different instance. Re-fetching until the held lock is the
		// mapped one keeps all callers on one lock.
		while(listenerLocks.get(lockKey) != lock){//removed while waiting, lock the current one
			lock.unlock();
			lock = getListenerLock(lockKey);
			lock.lock();
		}
		return lock;
	}
	
	/**
	 * Removes the mapping only if it still points to this exact lock, so a newer lock for the same
	 * key is left alone.
	 */
	private void removeListenerLock(String lockKey, ReentrantLock lock){
		ReentrantLock currentLock = listenerLocks.get(lockKey);
		if(currentLock != null && currentLock.equals(lock)){
			listenerLocks.remove(lockKey);
		}
	}
	
	private boolean isProtocolURL(String stringURL){
		Matcher m = protocolURLPattern.matcher(stringURL);
		return m.matches();
	}
	
	private boolean isNoProtocolURL(String stringURL){
		Matcher m = noProtocolURLPattern.matcher(stringURL);
		return m.matches();
	}
	
	/**
	 * get full url
	 * 
	 * a url with protocol is returned as is; a url without protocol gets the default protocol and prefix
	 * if it ends with a supported adapt suffix (or the wildcard suffix is configured), otherwise it is rejected
	 * @throws NotSupportException 
	 */
	private String getStringURL(PanelURL url) throws NotSupportException{
		String stringURL = url.getUrl();
		if(isProtocolURL(stringURL)){
			return stringURL;
		}else if(isNoProtocolURL(stringURL)){
			boolean isAdaptive = false;
			for(String supportSuffix : adapteSuffixList){
				// The wildcard must be a whole entry, so a "*" anywhere in the list accepts every
				// URL; other entries are plain endsWith checks, not patterns.
				if(supportSuffix.compareTo(PanelConstants.SUFFIX_WILDCARD) == 0 || stringURL.endsWith(supportSuffix)){
					isAdaptive = true;
					break;
				}
			}
			if(isAdaptive){
				stringURL = defaultProtocol + PanelConstants.PANEL_URL_SPLITER + defaultURLPrefix + stringURL; 
				return stringURL;
			}else{
				throw new NotSupportException(stringURL + " not supported ,protocol URL only support suffix:"
						+ LOJsonUtil.objectToJsonString(adapteSuffixList));
			}
		}else{
			throw new NotSupportException("url:" + stringURL + " invalid,only support url pattern :"
					+ PanelConstants.PANEL_URL_PATTERN_PROTOCOL + " or " + PanelConstants.PANEL_URL_PATTERN_NO_PROTOCOL);
		}
	}

	@Override
	protected void initInternal() throws LOException {
		InputStream is = null;
		try{
			Properties props = new Properties();
			// ResourceUtils resolves both "classpath:" locations and plain paths, but getFile
			// needs the target to exist as a file in the file system.
			File configFile = ResourceUtils.getFile(configURL);
			is = new FileInputStream(configFile);
			props.load(is);
			PanelAttrs attrs = new PanelAttrs(props);
			// Each setting falls back to the field's current value when its key is absent, so the
			// defaults from the field declarations stay in effect.
			String strEncode = attrs.getAttr(PanelAttrs.PANEL_CHARSET, charset.name());
			charset = Charset.forName(strEncode);
			defaultProtocol = attrs.getAttr(PanelAttrs.PANEL_DEFAULT_PROTOCOL, defaultProtocol);
			defaultURLPrefix = attrs.getAttr(PanelAttrs.PANEL_DEFAULT_URL_PREFIX, defaultURLPrefix);
			// Appending "/" lets getStringURL join prefix and path directly: "conf" becomes
			// "conf/", while "conf/" and an empty prefix stay as they are.
			if(defaultURLPrefix !=null && defaultURLPrefix.length() > 0 && !defaultURLPrefix.endsWith(PanelConstants.PANEL_PATH_SPLITER)){
				defaultURLPrefix += PanelConstants.PANEL_PATH_SPLITER;
			}
			String strAdaSuffix = attrs.getAttr(PanelAttrs.PANEL_ADAPTE_SUFFIX);
			adapteSuffixList = new ArrayList<String>();
			// Entries are split on commas without trimming, so "a.json, b.xml" yields " b.xml"
			// with a leading space. A blank or missing value leaves the list empty, and then every
			// URL without protocol is rejected.
			if(StringUtils.isNotBlank(strAdaSuffix)){
				String[] adaSuffixs = strAdaSuffix.split(",");
				if(adaSuffixs.length > 0){
					for(String adaSuffix : adaSuffixs){
						adapteSuffixList.add(adaSuffix);
					}
				}
			}
			protocolURLPattern = Pattern.compile(PanelConstants.PANEL_URL_PATTERN_PROTOCOL);
			noProtocolURLPattern = Pattern.compile(PanelConstants.PANEL_URL_PATTERN_NO_PROTOCOL);
		}catch(Exception e){
			throw new LifecycleException("Panel init failed", e);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					LogUtil.warn(logger, e, classpathConfigURL + " close error");
				}
			}
		}
		// These maps are created only after the config has loaded, since a failure above throws
		// before this point.
		this.listeners = new ConcurrentHashMap<String, Map<String,PanelChangeListener>>();
		this.listenerLocks = new ConcurrentHashMap<String, ReentrantLock>();
	}

	@Override
	protected void startInternal() throws LOException {
		Properties props = new Properties();
		// The resource manager is configured from the same file the panel just read.
		props.setProperty("resource_config_path", configURL);
		try {
			StaticResourceManagerUtil.initResourceManager(props);
		} catch (ResourceLifecycleException e) {
			throw new LifecycleException(e);
		}
	}

	@Override
	protected void stopInternal() throws LOException {
		// Each registered config listener is unregistered before the resource manager is shut
		// down; a failure for one listener is logged and the loop goes on.
		Set<String> listenerPathSet = listeners.keySet();	
		for (String stringURL : listenerPathSet) {
			Map<String, PanelChangeListener> listenerMap = listeners.get(stringURL);
			Collection<PanelChangeListener> listenerList = listenerMap.values();
			for(PanelChangeListener listener : listenerList){
				PanelURL panelUrl = new PanelURL(stringURL);
				try {
					removeConfigChangeListener(panelUrl, listener.getName());
				} catch (LOException e) {
					LogUtil.warn(logger, e, "panel stop error");
				}
			}
		}
		// The listener map is then dropped; initInternal is what creates it again.
		StaticResourceManagerUtil.shutdownAll();
		this.listeners = null;
	}

	@Override
	protected void destroyInternal() throws LOException {
		
	}
	
	/**
	 * Adapts a PanelChangeListener to the resource layer, forwarding each new value to
	 * onContentChanged and reporting the wrapped listener's name and class loader.
	 */
	private static class PanelResourceChangeListener extends AbstractResourceChangeListener<String>{

		private final PanelChangeListener listener;
		
		private PanelResourceChangeListener(PanelChangeListener listener){
			this.listener = listener;
		}
		
		public ClassLoader getListenerClassLoader() {
			return listener.getClass().getClassLoader();
		}

		@Override
		public void onResourceChanged(String value) {
			listener.onContentChanged(value);
		}

		public String getName() {
			return listener.getName();
		}

		/**
		 * Equality and hash depend only on the wrapped listener, so two wrappers around the same
		 * listener are interchangeable.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((listener == null) ? 0 : listener.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PanelResourceChangeListener other = (PanelResourceChangeListener) obj;
			if (listener == null) {
				if (other.listener != null) {
					return false;
				}
			} else if (!listener.equals(other.listener)) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Adapts a PanelTreeChangeListener, translating the resource layer's event types to the
	 * panel's own and passing path and data through.
	 */
	private static class PanelTreeResourceChangeListener extends AbstractTreeResourceChangeListener<String>{

		private final PanelTreeChangeListener listener;
		
		private PanelTreeResourceChangeListener(PanelTreeChangeListener listener){
			this.listener = listener;
		}
		
		@Override
		public void onResourceChanged(TreeResourceChangeListener.EventType type, String path, String data) {
			switch (type) {
			case ADDED:
				listener.onTreeChanged(PanelTreeChangeListener.EventType.ADDED, path, data);
				break;
			case UPDATED:
				listener.onTreeChanged(PanelTreeChangeListener.EventType.UPDATED, path, data);
				break;
			case REMOVED:
				listener.onTreeChanged(PanelTreeChangeListener.EventType.REMOVED, path, data);
				break;
			// Event types other than ADDED, UPDATED and REMOVED are dropped without notifying the
			// listener.
			default:
				break;
			}
		}

		public String getName() {
			return listener.getName();
		}

		public ClassLoader getListenerClassLoader() {
			return listener.getClass().getClassLoader();
		}

		/**
		 * As in PanelResourceChangeListener, identity is the wrapped listener;
		 * removeTreeChangeListener relies on this to match a newly built wrapper.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((listener == null) ? 0 : listener.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PanelTreeResourceChangeListener other = (PanelTreeResourceChangeListener) obj;
			if (listener == null) {
				if (other.listener != null) {
					return false;
				}
			} else if (!listener.equals(other.listener)) {
				return false;
			}
			return true;
		}
	}

}
