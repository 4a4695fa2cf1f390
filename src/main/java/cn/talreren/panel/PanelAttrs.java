/*
 * Wraps a Properties object and names the keys the panel reads from it. getAttr returns the
 * property value, or null, or the given default when the key is absent.
 */
package cn.talreren.panel;

import java.util.Properties;

public class PanelAttrs {
	public static final String PANEL_CONFIG_PATH = "panel.config.path";
	
	public static final String PANEL_CHARSET = "charset";
	
	public static final String PANEL_DEFAULT_PROTOCOL = "default.protocol";
	
	public static final String PANEL_DEFAULT_URL_PREFIX = "default.url.prefix";
	
	public static final String PANEL_ADAPTE_SUFFIX = "ada.suffix";
	
	public static final String PANEL_CONFIG_URL = "panel.config.url";
	
	private Properties props;
	
	public PanelAttrs(Properties props){
		this.props = props;
	}
	
	public String getAttr(String key){
		return props.getProperty(key);
	}
	
	public String getAttr(String key, String defaultValue){
		return props.getProperty(key, defaultValue);
	}
}
