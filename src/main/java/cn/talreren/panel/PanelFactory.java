package cn.talreren.panel;

import cn.talreren.common.LifecycleState;
import cn.talreren.exception.LifecycleException;

import java.util.Properties;

/**
 * holds the one panel of the box, made anew once the last is destroyed
 */
public class PanelFactory {

	private static String configFilePath;

	private static Panel panel;

	/**
	 * @param path the folder that holds panel.properties (the box config folder)
	 */
	public static synchronized void setConfigFilePath(String path) {
		configFilePath = path;
	}

	public static synchronized Panel getPanel() throws LifecycleException {
		if (panel == null || panel.getState() == LifecycleState.DESTROYED) {
			Properties props = new Properties();
			if (configFilePath != null) {
				props.setProperty(PanelAttrs.PANEL_CONFIG_URL, configFilePath);
			}
			panel = new DefaultPanel(new PanelAttrs(props));
		}
		return panel;
	}
}
