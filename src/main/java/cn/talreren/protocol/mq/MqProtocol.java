/*
 * Lifecycle component for a box's MQ protocol: init loads the box's MQ configuration, and start
 * builds the shared consume thread pool only when that configuration selects the push model. Stop
 * shuts the pool down, and destroy does nothing.
 */
package cn.talreren.protocol.mq;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LifecycleBase;
import cn.talreren.exception.LOException;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mq protocol
 *
 */
public class MqProtocol extends LifecycleBase {

    private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

    private String boxName;

    private ThreadPoolExecutor executor;

    public MqProtocol(String boxName) {
        this.boxName = boxName;
    }

    @Override
    public String getName() {
        // For a box named demo this yields demo_MqProtocol.
        return boxName + "_" + this.getClass().getSimpleName();
    }

    @Override
    protected Logger getLifecycleLogger() {
        return lifecycleLogger;
    }

    @Override
    protected void initInternal() throws LOException {
        MqConfigHelper.configure(boxName);
    }

    @Override
    protected void startInternal() throws LOException {
        // Relies on initInternal having configured MqConfigHelper first; in pull mode executor
        // stays null, so getExecutor returns null.
        MqConfigHelper.MqConfigAttrs boxConfigAttrs = MqConfigHelper.getBoxMqConfigAttrs();
        if (MqConsumerModel.PUSH == boxConfigAttrs.getConsumerModel()) {
            // Keep-alive time is read as milliseconds, and the queue is bounded by the global
            // queue size.
            executor = new ThreadPoolExecutor(
                    boxConfigAttrs.getGlobalConsumeThreadMin(),
                    boxConfigAttrs.getGlobalConsumeThreadMax(),
                    boxConfigAttrs.getGlobalConsumeThreadKeepAliveTime(),
                    TimeUnit.MILLISECONDS,
                    new MqBlockingQueue<Runnable>(boxConfigAttrs.getGlobalQueueSize()));
        }
    }

    @Override
    protected void destroyInternal() throws LOException {

    }

    @Override
    protected void stopInternal() throws LOException {
        // The null check covers pull mode and a start that never ran; shutdown accepts no new
        // tasks but lets queued ones finish.
        if (executor != null) {
            executor.shutdown();
        }
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

}
