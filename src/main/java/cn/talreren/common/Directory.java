package cn.talreren.common;

import java.io.File;

/**
 * 目录
 */
public interface Directory {

    /**
     * 获取根目录
     * @return 根目录
     */
	public File getRootDirectory() ;

	/**
     * 获取Config目录
     * @return Config目录
     */
	public File getConfigDirectory();

	/**
	 * 获取Lib目录
	 * @return Lib目录
	 */
	public File getLibDirectory() ;

	/**
	 * 获取临时目录
	 * @return 临时目录
	 */
	public File getTempDirectory();
}
