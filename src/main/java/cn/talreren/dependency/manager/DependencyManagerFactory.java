package cn.talreren.dependency.manager;

/**
 * holds the one DependencyManager of the box
 */
public class DependencyManagerFactory {

	private static String configFilePath;

	private static DependencyManager dependencyManager;

	/**
	 * @param boxCfgPath the box config folder that holds dependency.properties
	 */
	public static synchronized void setConfigFilePath(String boxCfgPath) {
		configFilePath = boxCfgPath;
		dependencyManager = null;
	}

	public static synchronized DependencyManager getDependencyManager() {
		if (dependencyManager == null) {
			dependencyManager = new DependencyManager(configFilePath);
		}
		return dependencyManager;
	}
}
