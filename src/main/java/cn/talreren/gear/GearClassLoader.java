/*
 * A per-gear class loader that loads a gear's classes from its own lib directory before asking its
 * parent. The constructor gives it a timestamped name and builds exclusion and duplication rules
 * from an embedded properties resource plus an optional config entry. `init()` must run before any
 * class is loaded: it sets up the runtime artifact, resolves dependencies into the lib directory
 * unless manual mode is on, then adds files under that directory to the URL path. `close()`
 * records a closed status and close time, which only `toString()` reports.
 */
package cn.talreren.gear;

import cn.talreren.box.BoxFactory;
import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.Directory;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.DateUtil;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.dependency.Artifact;
import cn.talreren.dependency.DefaultArtifact;
import cn.talreren.dependency.DefaultDuplication;
import cn.talreren.dependency.DefaultExclusion;
import cn.talreren.dependency.Duplication;
import cn.talreren.dependency.Exclusion;
import cn.talreren.dependency.exception.LODependencyException;
import cn.talreren.dependency.manager.DependencyManager;
import cn.talreren.dependency.manager.DependencyManagerFactory;
import cn.talreren.exception.DateFormatException;
import cn.talreren.exception.LOException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Child-first loader: classes and the StaticLoggerBinder resource are looked up in this loader's
 * URLs before the parent's.
 */
public class GearClassLoader extends URLClassLoader {
	
	private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);
	
	private static final String STATUS_INITIALIZED = "initialized";
	private static final String STATUS_CLOSED = "closed";
	
	/**
	 * Depth starts at 1 in `init` and is incremented before the check, so the lib directory is
	 * depth 2. Subdirectories down to depth 9 are scanned; one reaching depth 10 is skipped with a
	 * warning.
	 */
	private static final int MAX_PATH_DEPTH = 10;
	
	private static final String NAME_PREFIX = "GearClassLoader_";
	
    private static final String LO_GROUP_ID = "cn.talreren";
    private static final String LO_RUNTIME_ARTIFACT_ID = "lo-runtime";
    
    /**
     * Filled once by `forSpecialDeps` in the constructor, then passed unchanged to the dependency
     * resolver in `download`.
     */
    private List<Exclusion> exclusions = new ArrayList<Exclusion>();
    private List<Duplication> duplications = new ArrayList<Duplication>();
    
    private final String name;

	private String gearGroupId;
	private String gearArtifactId;
	private String gearVersion;
	private final Directory gearDirectory;
	private Artifact loRuntimeArtifact;
	
	/**
	 * `status` and `closeTime` change only in `close()` and are read only by `toString()`.
	 */
	private String status = STATUS_INITIALIZED;
	private String closeTime = "";
	
	public GearClassLoader(
			String gearName,
			Directory gearDirectory,
			ClassLoader parent,
			String gearGroupId,
			String gearArtifactId,
			String gearVersion) {
	
		// Starts with no URLs; until `init()` adds the lib files, every lookup falls through to
		// the parent.
		super(new URL[0], parent);
		
		// The timestamp suffix tells apart loaders created for the same gear at different times.
		String loaderName = getLoaderName(gearName);
		
		this.name = loaderName;
		this.gearDirectory = gearDirectory;
		this.gearGroupId = gearGroupId;
		this.gearArtifactId = gearArtifactId;
		this.gearVersion = gearVersion;
		this.forSpecialDeps(gearName);
	}
	
	private static String getLoaderName(String gearName) {
		
		try {
			String currentTime = DateUtil.printNowCompactDateTime();
			return GearClassLoader.NAME_PREFIX + gearName + "_" + currentTime;
		} catch (DateFormatException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void forSpecialDeps(String gearName) {
		
		String classpath            = "cn/talreren/gear";
		String defaultDepsName      = "_lo_gear_default.special_deps.properties";
		String depsName             = String.format("%s.special_deps.properties", gearName);
		
		String defaultDepsPath      = String.format("%s/%s", classpath, defaultDepsName);
		
		// A regex-escaped colon: a key such as "g:a" splits into group "g" and artifact "a".
		String artifactIdSep        = "\\:";
		String typeExcluded         = "excluded";
		String typeDuplicated       = "duplicated";
		
		// 先读取内嵌的，然后从配置中读取
		
		Properties specialDeps = new Properties();
		InputStream is = null;
		try {
			is = this.getClass().getClassLoader().getResourceAsStream(defaultDepsPath);
			if (is != null) {
				specialDeps.load(is);
			}
		} catch (Exception e) {
			lifecycleLogger.warn(String.format("load %s.", defaultDepsPath), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					lifecycleLogger.warn(String.format("close %s.", defaultDepsPath), e);
				}
			}
		}
		// The per-gear config key is the GEAR group value, the file separator, then
		// "<gearName>.special_deps.properties".
		String configKey = ConfigGroup.GEAR.getValue() + File.separator + depsName;
		String configValue = null;
		try {
			configValue = ConfigHelper.getConfigValue(configKey);
		} catch (Exception e) {
			lifecycleLogger.warn(String.format("load %s.", configKey), e);
		}
		if (configValue == null
		|| configValue.trim().length() == 0) {
			String msg = String.format("%s not found or is empty, ignore.", configKey);
			lifecycleLogger.info(msg);
		} else {
			try {
				// Gets the embedded entries and the config text. If it throws, the assignment is
				// skipped and `specialDeps` keeps only the embedded entries.
				specialDeps = PropertiesUtil.toProperties(specialDeps, configValue);
			} catch (Exception e) {
				lifecycleLogger.warn(String.format("load %s.", configKey), e);
			}
		}
		
		lifecycleLogger.info("#{}#, special dependencies, size: {}, map: {}.", gearName, specialDeps.size(), specialDeps.toString());
		
		// Each key must split into exactly two parts, so "a:b:c" or "ab" is ignored. The trimmed
		// value must be exactly "excluded" or "duplicated"; any other value adds no rule.
		for (Map.Entry<Object, Object> e : specialDeps.entrySet()) {
			String key = ((String)e.getKey()).trim();
			String value = ((String)e.getValue()).trim();
			
			String[] array = key.split(artifactIdSep);
			if (array.length != 2) {
				continue;
			}
			if (typeExcluded.equals(value)) {
				DefaultExclusion exclusion = new DefaultExclusion(array[0], array[1]);
				this.exclusions.add(exclusion);
			} else if (typeDuplicated.equals(value)) {
				DefaultDuplication duplication = new DefaultDuplication(array[0], array[1]);
				this.duplications.add(duplication);
			}
		}
		
		lifecycleLogger.info("#{}#, resolved exclusions: {}.", gearName, exclusions.toString());
		lifecycleLogger.info("#{}#, resolved duplications: {}.", gearName, duplications.toString());
	}
	
	/**
	 * Must be called once after construction. `download` reads `loRuntimeArtifact`, so the
	 * artifact is built first.
	 */
	public void init() throws LOException {
		
		this.loRuntimeArtifact = new DefaultArtifact();
		this.loRuntimeArtifact.setGroupId(LO_GROUP_ID);
		this.loRuntimeArtifact.setArtifactId(LO_RUNTIME_ARTIFACT_ID);
		this.loRuntimeArtifact.setVersion(BoxFactory.getLoRuntimeVersion());
		
		// In manual mode nothing is downloaded and whatever already sits in the lib directory is
		// loaded.
		boolean isManual = CommonUtils.isManual();
		
		if (isManual) {
			String message = "Init GearClassLoader. System property 'IsManual' is true, skip download jars from maven.";
			printWarn(message);
		} else {
			this.download();
		}
		
		this.addPathToClassLoader(this.gearDirectory.getLibDirectory(), 1);
	}

	@Override
	public void close() throws IOException {
		// If the superclass close throws, status stays "initialized".
		super.close();
		
		this.status = STATUS_CLOSED;
		try {
			// A time formatting failure is only logged; status is already "closed".
			this.closeTime = DateUtil.printNowCompactDateTime();
		} catch (Exception e) {
			printWarn(e.getMessage());
		}
	}

	private void download() throws LOException {
		
		File libDirectory = this.gearDirectory.getLibDirectory();
		
		Artifact artifact = new DefaultArtifact();
		artifact.setGroupId(this.gearGroupId);
		artifact.setArtifactId(this.gearArtifactId);
		artifact.setVersion(this.gearVersion);
		
		try {
			// Resolves the gear artifact together with the runtime artifact, applying the special
			// rules and writing into the lib directory. A resolver failure becomes an
			// `LOException`, which stops `init` before any path is added.
			DependencyManager dependencyManager = DependencyManagerFactory.getDependencyManager();
			dependencyManager.resolveDependency(
					this.loRuntimeArtifact, // for LO runtime
					artifact, // for gear
					exclusions,
					duplications,
					libDirectory);
		} catch (LODependencyException e) {
			throw new LOException("Download dependency exception.", e);
		}
	}
	
	private void addPathToClassLoader(File path, int pathDepth) {
		pathDepth++;
		
		if (pathDepth >= MAX_PATH_DEPTH) {
			String format = "path: #{%s}#, pathDepth: #{%s}# exceed MAX_PATH_DEPTH: #{%s}#, exit.";
			String message = String.format(format, path.toString(), String.valueOf(pathDepth), String.valueOf(MAX_PATH_DEPTH));
			printWarn(message);
			return;
		}
		
		if (path.isDirectory()) {
			File[] filesUnderDirectory = path.listFiles();
			// `listFiles` returns null when the directory cannot be read, so that directory adds
			// nothing.
			if (filesUnderDirectory == null) {
				return;
			}
			for (File fileUnderDirectory : filesUnderDirectory) {
				if (fileUnderDirectory.isDirectory()) {
					this.addPathToClassLoader(fileUnderDirectory, pathDepth);
				} else {
					// Every regular file is added as a URL, whatever its extension.
					this.addFileToClassLoader(fileUnderDirectory);
				}
			}
		} else {
			this.addFileToClassLoader(path);
		}
	}
	
	private void addFileToClassLoader(File file) {
		try {
			this.addURL(file.toURI().toURL());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected Class<?> loadClass(String name,
	                             boolean resolve) throws ClassNotFoundException {
	    // Locks per class name, so concurrent loads of the same name define it only once.
	    synchronized (getClassLoadingLock(name)) {
	        Class<?> clazz = findLoadedClass(name);
	        if (clazz == null) {
	            try {
	                // `findClass` searches only this loader's URLs, which gives the gear's own
	                // copy priority over the parent's.
	                clazz = findClass(name);
	            } catch (ClassNotFoundException ignore) {
	            	// 本加载器找不到时，交给父加载器
	            }
	        }
	        // Falls back to standard delegation, which asks the parent first.
	        if (clazz == null) return super.loadClass(name, resolve);
	        return clazz;
	    }
	}
	
	private static final String STATIC_LOGGER_BINDER_PATH = "org/slf4j/impl/StaticLoggerBinder.class";
	
	@Override
	public URL getResource(String name) {
		// StaticLoggerBinder优先从本加载器查找，找不到再交给父加载器
		if (STATIC_LOGGER_BINDER_PATH.equals(name)) {
			// `findResource` checks only this loader's URLs, so a binder bundled with the gear
			// wins over the parent's.
			URL resource = super.findResource(name);
			if (resource != null) return resource;
		}
		return super.getResource(name);
	}
	
	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		// StaticLoggerBinder只从本加载器查找
		if (STATIC_LOGGER_BINDER_PATH.equals(name)) {
			// `URLClassLoader.findResources` returns an enumeration even when nothing matches, so
			// for this name the parent is never searched.
			Enumeration<URL> resources = super.findResources(name);
			if (resources != null) return resources;
		}
		return super.getResources(name);
	}
	
	@Override
	public String toString() {
		return "GearClassLoader [name=" + this.name
				+ ", gearGroupId=" + this.gearGroupId
				+ ", gearArtifactId=" + this.gearArtifactId
				+ ", gearVersion=" + this.gearVersion
				+ ", gearDirectory=" + this.gearDirectory
				+ ", loRuntimeArtifact=" + this.loRuntimeArtifact
				+ ", status=" + this.status
				+ ", closeTime=" + this.closeTime
				+ ", getParent()=" + this.getParent() + "]";
	}

	private void printWarn(String s) {
		this.lifecycleLogger.warn(s);
	}

	public String getName() {
		return name;
	}
}
