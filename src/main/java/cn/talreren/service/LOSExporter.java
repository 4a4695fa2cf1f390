package cn.talreren.service;

import java.util.Properties;

/**
 * LOS<方法级别>导出接口
 */
public interface LOSExporter {
    
    /**
     * Key of the application name entry in the Properties passed to export.
     */
    public static final String  KEY_EXPORT_APPLICATION_NAME     = "export.application.name";
    
    /**
     * 导出
     * @param serviceName
     * @param exportKey <协议, 类型dubbo<接口>, 分组, 版本>
     * @param properties
     * @return
     */
    public boolean export(String serviceName, String exportKey, Properties properties);
    
    /**
     * 是否已经导出
     * @param serviceName
     * @return
     */
    public boolean isExported(String serviceName);
    
    /**
     * 取消导出
     * @param serviceName
     * @return
     */
    public boolean unexport(String serviceName);
}
