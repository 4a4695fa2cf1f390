/*
 * Shared string keys, separators and the default charset used across the common package. The
 * file-path separator follows the platform, while package and panel paths always use a forward
 * slash.
 */
package cn.talreren.common;

import java.io.File;
import java.nio.charset.Charset;

public class CommonConstants {
	
    public static final String KEY_BOX_NAME = "box.name";
    public static final String KEY_BOX_HOME = "box.home";
    public static final String SYSTEM_KEY_ISPRODUCT = "IsProduct";

	public static final String KEY_SPRING_TMPL_ATTRIBUTES = "attributes";
    
    public static final String DEFAULT_CHARSET_NAME = "UTF-8";
    
    /**
     * Resolved once when the class loads, from the UTF-8 name above, so callers can pass a Charset
     * without looking one up.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_NAME);
    
    public static final String ROOT_DIR_KEY = "root.dir";
    
    public static final String PANEL_RESOURCE_PREFIX = "panel:";
    
    public static final String SEPERATOR_PACKAGE_PATH = "/";
    public static final String SEPERATOR_PANEL_PATH = "/";
    public static final String SEPERATOR_FILE_PATH = File.separator;
    
}
