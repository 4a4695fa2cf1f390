/*
 * Supplies a Log4j2Configurer with a lifecycle logger, a class loader and a log config path, all
 * fixed at construction and exposed through the three overridden getters.
 */
package cn.talreren.common;

import cn.talreren.exception.LOException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

public class CommonLog4j2Configurer extends Log4j2Configurer {
	
    private final Logger lifecycleLogger;
    
	private final String logConfigCanonicalPath;
    
    private final ClassLoader classLoader;

    public CommonLog4j2Configurer(Logger lifecycleLogger, File configDirectory, String fileName, ClassLoader classLoader) throws LOException {
    	this.lifecycleLogger = lifecycleLogger;
    	
    	String log4jDirectoryPath = null;
    	try {
			// Making the path canonical can throw IOException, which is wrapped in LOException, so
			// construction either yields a full path or fails.
			log4jDirectoryPath = configDirectory.getCanonicalPath();
		} catch (IOException e) {
			throw new LOException("Init CommonLog4j2Configurer exception. ", e);
		}
    	
    	// Example: a config directory resolving to /app/config with fileName log4j2.xml gives
    	// /app/config/log4j2.xml where the separator is a slash.
    	this.logConfigCanonicalPath = log4jDirectoryPath + CommonConstants.SEPERATOR_FILE_PATH + fileName;
    	
        this.classLoader = classLoader;
    }

	@Override
    protected Logger getLifecycleLogger() {
        return lifecycleLogger;
    }

	@Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }

	@Override
    protected String getLogConfigCanonicalPath() {
        return logConfigCanonicalPath;
    }

    @Override
    public String toString() {
        return "Log4j2Configurer [logConfigCanonicalPath=" + logConfigCanonicalPath + ", classLoader=" + classLoader + "]";
    }
}
