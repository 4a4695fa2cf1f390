/*
 * Lists the lifecycle states in transition order. Each state carries whether a component in it may
 * take requests, and the name of the event sent on entering it.
 */
package cn.talreren.common;

/**
 * 生命周期状态，及进入该状态时发送的生命周期事件（可为null）。<br>
 */
public enum LifecycleState {
    /**
     * NEW and FAILED send no event; only STARTING and STARTED count as available.
     */
    NEW(false, null),
    INITIALIZING(false, "before_init"),
    INITIALIZED(false, "after_init"),
    STARTING(true, "before_start"),
    STARTED(true, "after_start"),
    STOPPING(false, "before_stop"),
    STOPPED(false, "after_stop"),
    DESTROYING(false, "before_destroy"),
    DESTROYED(false, "after_destroy"),
    FAILED(false, null);

    private final boolean available;

    private final String lifecycleEvent;

    LifecycleState(boolean available, String lifecycleEvent) {
        this.available = available;
        this.lifecycleEvent = lifecycleEvent;
    }

    /**
     * @return 处于此状态的组件是否可以处理请求。<br>
     */
    public boolean isAvailable() {
        return available;
    }

    public String getLifecycleEvent() {
        return lifecycleEvent;
    }
}
