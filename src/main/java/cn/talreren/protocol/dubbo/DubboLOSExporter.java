/*
 * Exports LOS names as Dubbo generic services and unexports them; every export uses the same
 * FacadeDubboService instance. Each export's ServiceConfig is remembered by service name. export
 * is synchronized, so the duplicate check and the put happen together, while isExported and
 * unexport rely on the concurrent map alone. A name is recorded only after Dubbo's export call
 * returns without throwing.
 */
package cn.talreren.protocol.dubbo;

import cn.talreren.service.LOSExporter;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.service.GenericService;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把 LOS 以 Dubbo 泛化服务暴露：接口名为 LOS 名，实现为 FacadeDubboService
 */
public class DubboLOSExporter implements LOSExporter {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final FacadeDubboService facadeDubboService;

    /**
     * unexport needs the same ServiceConfig that export created, so it is kept here per name.
     */
    private final Map<String, ServiceConfig<GenericService>> serviceName2Config = new ConcurrentHashMap<String, ServiceConfig<GenericService>>();

    public DubboLOSExporter(FacadeDubboService facadeDubboService) {
        this.facadeDubboService = facadeDubboService;
    }

    @Override
    public synchronized boolean export(String exportApplicationName, String serviceName, Properties losConfig) {
        // A second export of the same name is logged and refused with false, and the first export
        // stays in place.
        if (serviceName2Config.containsKey(serviceName)) {
            logger.error("Export service exception. serviceName dubole: {}.", serviceName);
            return false;
        }
        try {
            ServiceConfig<GenericService> serviceConfig = new ServiceConfig<GenericService>();
            serviceConfig.setApplication(new ApplicationConfig(exportApplicationName));
            // The LOS name becomes the Dubbo interface name; all exports share one ref.
            serviceConfig.setInterface(serviceName);
            serviceConfig.setRef(facadeDubboService);
            serviceConfig.export();
            // The entry is added only after export succeeds, so a failed export leaves no entry
            // and can be retried.
            serviceName2Config.put(serviceName, serviceConfig);
            logger.debug("Export service succeed. serviceName: {}, applicationName: {}.", serviceName, exportApplicationName);
            return true;
        } catch (Exception e) {
            logger.error("Export service exception. serviceName: {}.", serviceName, e);
            return false;
        }
    }

    @Override
    public boolean isExported(String serviceName) {
        return serviceName2Config.containsKey(serviceName);
    }

    @Override
    public boolean unexport(String serviceName) {
        // Removing before unexporting means that of two concurrent calls for one name, only one
        // gets the config; the other returns false.
        ServiceConfig<GenericService> serviceConfig = serviceName2Config.remove(serviceName);
        if (serviceConfig == null) {
            return false;
        }
        serviceConfig.unexport();
        return true;
    }
}
