/*
 * Holds the separators, URL patterns and suffix wildcard the panel uses to validate URLs and build
 * full ones as protocol + "://" + prefix + path.
 */
package cn.talreren.panel;

public class PanelConstants {
	public static final String PANEL_URL_SPLITER = "://";
	
	public static final String PANEL_PATH_SPLITER = "/";
	
	public static final String PANEL_ADASUFFIX_SPLITER = ",";
	
	public static final String PANEL_URL_PATTERN_PROTOCOL = "^[\\w|\\\\|/]+://[:|\\w|\\\\|/|\\.|\\-]+$";
	
	public static final String PANEL_URL_PATTERN_NO_PROTOCOL = "^[\\w|\\\\|/|\\.|\\-]+$";
	
	public static final String SUFFIX_WILDCARD = "*";
}
