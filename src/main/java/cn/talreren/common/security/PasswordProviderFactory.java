/*
 * Lazily builds and caches one process-wide PasswordProvider. On first use it creates a
 * DefaultPasswordProvider for the box configuration directory and stores it under "Default". It
 * then selects the entry named by the PasswordProvider system property, falling back to the
 * default. setBoxCfgPath affects the result only if it is called before the first getProvider.
 */
package cn.talreren.common.security;

import cn.talreren.box.BoxFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密码加密服务提供者工厂
 *
 */
public class PasswordProviderFactory {
	private static Logger logger = LoggerFactory
			.getLogger(PasswordProviderFactory.class);

	private static String KEY_PWPROVIDER = "PasswordProvider";
	private static String DEFAULT_PWPROVIDER = "Default";

	private static volatile Map<String, PasswordProvider> providerCacheMap = new ConcurrentHashMap<String, PasswordProvider>();
	private static volatile String providerKey = DEFAULT_PWPROVIDER;
	private static PasswordProvider provider;
	private static String boxCfgPath;
	private static ReentrantLock lock = new ReentrantLock();
	
	

	/**
	 * 获取密码加密服务提供者
	 * 
	 * @see PasswordProvider
	 */
	public static PasswordProvider getProvider() {
		if (provider == null) {
			try {
				lock.lock();
				// Checked again under the lock so concurrent first calls build only one provider.
				if (provider != null) {
					return provider;
				}
				
				// The box is asked for its configuration directory only when setBoxCfgPath
				// supplied no path.
				if (boxCfgPath == null) {
					boxCfgPath = BoxFactory.getBox().getBoxDirectory().getConfigDirectory().getPath();
				}
				PasswordProvider tempDefaultProvider = new DefaultPasswordProvider(boxCfgPath);
				providerCacheMap.put(DEFAULT_PWPROVIDER,
						tempDefaultProvider);

				providerKey = System.getProperty(KEY_PWPROVIDER);

				if (null == providerKey || providerKey.trim().isEmpty()) {
					String msg = String
							.format("The provider<%s> is empty. The default password provider will be used.",
									providerKey);
					logger.info(msg);
					providerKey = DEFAULT_PWPROVIDER;
				}

				// Only "Default" is ever put in the cache, so any other name, such as
				// -DPasswordProvider=Custom, is logged and gets the default provider.
				provider = providerCacheMap.get(providerKey);
				if (provider == null) {
					String msg = String
							.format("The provider<%s> does not exsit. The default password provider will be used.",
									providerKey);
					logger.info(msg);
					provider = providerCacheMap.get(DEFAULT_PWPROVIDER);
				}
			} finally {
				lock.unlock();
			}
		}

		return provider;
	}
	
	public static void setBoxCfgPath(String boxCfgPath) {
		PasswordProviderFactory.boxCfgPath = boxCfgPath;
	}
	
}
