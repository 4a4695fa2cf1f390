package cn.talreren.common;

import cn.talreren.exception.LOException;
import cn.talreren.panel.Panel;
import cn.talreren.panel.PanelFactory;
import cn.talreren.panel.PanelURL;
import cn.talreren.panel.listener.PanelChangeListener;

/**
 * 配置Provider
 */
public class ConfigHelper {
    
    /**
     * classpath类型panel使用的常量
     */
    private static final String CLASSPATH = "classpath";
    
    /**
     * 协议分割符
     */
    private static final String PROTOCOL_SEPERATOR = "://";
    
    /**
     * 获取classpath类型panel配置值
     * @param classPathPrefix classpath路径前缀
     * @param configKey 配置key
     * @return 配置值
     * @throws LOException 
     */
	public static String getClassPathConfigValue(String classPathPrefix, String configKey) throws LOException {
        
        return getConfigValue(CLASSPATH, classPathPrefix, configKey);
    }
    
    /**
     * 根据协议类型，请求资源全路径，和key获取配置值 
     * @param configProtocol 协议
     * @param configPath 请求资源全路径
     * @param configKey 配置Key
     * @return 配置值
     * @throws LOException 
     */
	public static String getConfigValue(String configProtocol, String configPath, String configKey) throws LOException {
        
        Panel panel = PanelFactory.getPanel();
        PanelURL url = new PanelURL(configProtocol + PROTOCOL_SEPERATOR + configPath + configKey);
        return panel.get(url);
    }
    
    /**
     * 根据协议类型，请求资源全路径，配置分组和key获取配置值 
     * @param configProtocol 协议  比如classpath://
     * @param configPath 请求资源全路径 比如配置文件所在的包名 classpath://com/talreren
     * @param configGroup 配置分组  比如BOX
     * @param configKey 配置key
     * @return 配置值
     * @throws LOException 
     */
    public static String getConfigValue(String configProtocol, String configPath, String configGroup, String configKey) throws LOException {
        
        Panel panel = PanelFactory.getPanel();
        PanelURL url = new PanelURL(configProtocol + PROTOCOL_SEPERATOR + configPath + CommonConstants.SEPERATOR_PANEL_PATH + configGroup + CommonConstants.SEPERATOR_PANEL_PATH + configKey);
        return panel.get(url);
    }
	
	/**
	 * Plain read; no change listener is registered.
	 */
	public static String getConfigValue(String configKey) throws LOException{
	    return getConfigValue(configKey, null);
	}
    
    /**
     * 根据Key获取配置值
     * @param configKey 配置Key
     * @return 配置值
     * @throws LOException 
     */
	public static String getConfigValue(String configKey, PanelChangeListener listener) throws LOException {
        
        Panel panel = PanelFactory.getPanel();
        PanelURL url = new PanelURL(configKey);
        String configValue = panel.get(url);
        
        // The value is read before the listener is registered. Registration is skipped when
        // listener is null.
        if(listener != null){
            panel.addConfigChangeListener(url, listener);
        }
        
        return configValue;
    }
	
	public static void removeListener(String configKey, PanelChangeListener listener) throws LOException{
	    Panel panel = PanelFactory.getPanel();
        PanelURL url = new PanelURL(configKey);
        // The listener is removed by name, not by instance. listener must not be null, since
        // getName() is called on it.
        panel.removeConfigChangeListener(url, listener.getName());
	}
    
    /**
     * 根据配置url获取配置值
     * @param url 配置url
     * @return 配置值
     * @throws LOException 
     */
    public static String getConfigValue(PanelURL url) throws LOException {
        
        return getConfigValue(url, null);
    }

    /**
     * 根据配置url获取配置值
     * @param url 配置url
     * @param listener 配置监听的listener
     * @return 配置值
     * @throws LOException 
     */
	public static String getConfigValue(PanelURL url, PanelChangeListener listener) throws LOException {
        
        Panel panel = PanelFactory.getPanel();
        String configValue = panel.get(url);
        
        if(listener != null){
            panel.addConfigChangeListener(url, listener);
        }
        
        return configValue;
    }

    /**
     * 根据配置group和key获取PanelURL对象
     * @param group 配置的group
     * @param key 配置的key
     * @return PanelURL
     */
    public static PanelURL getPanelURL(String group, String key) {
        // Builds "group/key" with no protocol. For example, ("box", "a.xml") gives "box/a.xml".
        String surl = group + CommonConstants.SEPERATOR_PANEL_PATH + key;
        return new PanelURL(surl);
    }
}
