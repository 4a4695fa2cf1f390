/*
 * Immutable event handed to lifecycle listeners: the Lifecycle that raised it, a type string and
 * arbitrary data, all fixed at construction. toString calls getName on the lifecycle, so a null
 * lifecycle makes it throw.
 */
package cn.talreren.common;

/**
 * 生命周期事件：发生事件的组件、事件类型（如 "after_start"）及事件数据。<br>
 */
public final class LifecycleEvent {

    private final Lifecycle lifecycle;

    private final String type;

    private final Object data;

    public LifecycleEvent(Lifecycle lifecycle, String type, Object data) {
        this.lifecycle = lifecycle;
        this.type = type;
        this.data = data;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "LifecycleEvent [lifecycle=" + lifecycle.getName() + ", type="
                + type + ", data=" + data + "]";
    }
}
