/*
 * Contract of a component that moves through init, start, stop and destroy. It exposes its current
 * LifecycleState and a set of listeners that can be added, listed and removed.
 */
package cn.talreren.common;

import cn.talreren.exception.LifecycleException;

/**
 * 生命周期接口：init, start, stop, destroy 四个转换方法，状态与监听器。<br>
 */
public interface Lifecycle {

    void init() throws LifecycleException;

    void start() throws LifecycleException;

    void stop() throws LifecycleException;

    void destroy() throws LifecycleException;

    LifecycleState getState();

    String getStateName();

    String getName();

    void addLifecycleListener(LifecycleListener listener);

    LifecycleListener[] findLifecycleListeners();

    void removeLifecycleListener(LifecycleListener listener);
}
