/*
 * Creates a root directory with config, lib and temp subdirectories under it and exposes the four
 * File handles. Both constructors run the same sequence: validate the root, create or reset the
 * root, then each child in turn, and assign the final fields only after every step has succeeded.
 * When deleteOnExists is true, each existing directory is removed recursively and recreated empty.
 * Any failure, including an I/O error while building an error message, surfaces as LOException.
 */
package cn.talreren.common;

import cn.talreren.exception.LOException;

import java.io.File;
import java.io.IOException;

import org.springframework.util.FileSystemUtils;
import org.springframework.util.StringUtils;

public class DirectoryImpl implements Directory {
    
    /**
     * Subdirectory names under the root. They are static but not final, so a change affects only
     * instances constructed afterwards.
     */
    protected static String DIR_CONFIG = "config";
    protected static String DIR_LIB = "lib";
    protected static String DIR_TEMP = "temp";
    
    private final File rootDirectory;
    private final File configDirectory;
    private final File libDirectory;
    private final File tempDirectory;

    public DirectoryImpl(String rootPath, boolean deleteOnExists) throws LOException {
        
        // hasText rejects null, empty and whitespace-only paths such as "  " before any file is
        // touched.
        if (!StringUtils.hasText(rootPath)) {
            throw new LOException("Param rootPath has no text.");
        }
        
        File rootDirectory = new File(rootPath);
        File configDirectory = null;
        File libDirectory = null;
        File tempDirectory = null;
        
        try {
            // The root goes first, because a recursive reset of the root would wipe any child
            // created before it.
            tryCreateDirectory(rootDirectory, deleteOnExists);
            
            configDirectory = new File(rootDirectory, DIR_CONFIG);
            tryCreateDirectory(configDirectory, deleteOnExists);
            
            libDirectory = new File(rootDirectory, DIR_LIB);
            tryCreateDirectory(libDirectory, deleteOnExists);
            
            tempDirectory = new File(rootDirectory, DIR_TEMP);
            tryCreateDirectory(tempDirectory, deleteOnExists);

        } catch (IOException e) {
            throw new LOException("Construct DirectoryImpl IOException.", e);
        }

        this.rootDirectory = rootDirectory;
        this.configDirectory = configDirectory;
        this.libDirectory = libDirectory;
        this.tempDirectory = tempDirectory;
        
    }
    
    /**
     * Runs the same sequence as the path constructor, but only null is rejected here. No check is
     * made that the path has text.
     */
    public DirectoryImpl(File rootDirectory, boolean deleteOnExists) throws LOException {
        
        File libDirectory = null;
        File tempDirectory = null;
        File configDirectory = null;
        
        if (rootDirectory == null) {
            throw new LOException("Param rootFile is null.");
        }
        
        try {
            tryCreateDirectory(rootDirectory, deleteOnExists);
            
            configDirectory = new File(rootDirectory, DIR_CONFIG);
            tryCreateDirectory(configDirectory, deleteOnExists);
            
            libDirectory = new File(rootDirectory, DIR_LIB);
            tryCreateDirectory(libDirectory, deleteOnExists);
            
            tempDirectory = new File(rootDirectory, DIR_TEMP);
            tryCreateDirectory(tempDirectory, deleteOnExists);
            
        } catch (IOException e) {
           throw new LOException("Construct DirectoryImpl IOException.", e);
        }

        this.rootDirectory = rootDirectory;
        this.configDirectory = configDirectory;
        this.libDirectory = libDirectory;
        this.tempDirectory = tempDirectory;
    }
    
    /**
     * Ensures dir exists, optionally emptying it first. With deleteOnExists false, an existing
     * directory is left in place with its contents.
     */
    private void tryCreateDirectory(File dir, boolean deleteOnExists) throws IOException, LOException {
        
        if (dir.exists()) {
            if (deleteOnExists) {
                boolean deleted = FileSystemUtils.deleteRecursively(dir);
                if (!deleted) {
                    // getCanonicalPath can itself throw IOException, which the constructors wrap
                    // as LOException.
                    String message = "File exists, fail to delete, path: " + dir.getCanonicalPath();
                    throw new LOException(message);
                }
            }
        }
        // This is checked again rather than placed in an else, so that a directory just deleted is
        // recreated. mkdirs also creates any missing parents.
        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            if (!mkdirs) {
                String message = "Fail to mkdirs, path: " + dir.getCanonicalPath();
                throw new LOException(message);
            }
        }
    }

	@Override
	public File getRootDirectory() {
		return rootDirectory;
	}

	@Override
	public File getLibDirectory() {
		return libDirectory;
	}

	@Override
	public File getTempDirectory() {
		return tempDirectory;
	}

	@Override
	public File getConfigDirectory() {
		return configDirectory;
	}

	@Override
	public String toString() {
		return "Directory [rootDirectory=" + rootDirectory 
		        + ", configDirectory=" + configDirectory 
		        + ", libDirectory=" + libDirectory 
		        + ", tempDirectory=" + tempDirectory
		        + "]";
	}
}
