/*
 * Lifecycle wrapper around Dubbo for one box, driven by LifecycleBase through init, start, stop
 * and destroy. init must run first: it fills dubboConfig, which start reads in order to refuse a
 * configured port that is already bound locally. stop works through Dubbo's static registry
 * factory and extension loader, so it destroys every registry and every loaded Protocol in the
 * process. destroy drops the config.
 */
package cn.talreren.protocol.dubbo;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.util.LONetUtil;
import cn.talreren.exception.LOException;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.rpc.Protocol;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * box 的 Dubbo 服务端：init 读取配置，start 检查服务端口可用，stop 注销注册中心并关闭各 Dubbo 协议打开的端口。<br>
 * 服务端口在第一个 LOS 经 DubboLOSExporter 暴露时打开。
 */
public class DubboProtocol extends LifecycleBase {

    private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

    private final String boxName;

    private Properties dubboConfig;

    public DubboProtocol(String boxName) {
        this.boxName = boxName;
    }

    @Override
    public String getName() {
        // Box name plus the simple class name; for example, a box named demo gives
        // demo_DubboProtocol.
        return boxName + "_" + getClass().getSimpleName();
    }

    @Override
    protected Logger getLifecycleLogger() {
        return lifecycleLogger;
    }

    @Override
    protected void initInternal() throws LOException {
        dubboConfig = DubboConfigHelper.configure(boxName);
    }

    @Override
    protected void startInternal() throws LOException {
        String port = dubboConfig.getProperty(DubboConfigHelper.KEY_PROTOCOL_PORT);
        // With no port key there is no check; a non-numeric value makes parseInt throw
        // NumberFormatException rather than LOException.
        if (port != null && LONetUtil.isLocalPortUsing(Integer.parseInt(port.trim()))) {
            lifecycleLogger.error("Port #{}# be used.", port);
            throw new LOException("Port<" + port + "> be used.");
        }
    }

    @Override
    protected void stopInternal() throws LOException {
        // Registries are destroyed first, then each loaded Protocol extension, which closes the
        // ports it opened.
        AbstractRegistryFactory.destroyAll();
        ExtensionLoader<Protocol> loader = ExtensionLoader.getExtensionLoader(Protocol.class);
        for (String protocolName : loader.getLoadedExtensions()) {
            loader.getLoadedExtension(protocolName).destroy();
        }
    }

    @Override
    protected void destroyInternal() throws LOException {
        dubboConfig = null;
    }
}
