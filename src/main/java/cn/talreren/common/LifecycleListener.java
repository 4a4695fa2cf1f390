package cn.talreren.common;

/**
 * 生命周期事件监听器。<br>
 */
public interface LifecycleListener {

    /**
     * 处理发生的生命周期事件。
     *
     * @param event LifecycleEvent that has occurred, 不会为null。<br> 
     */
    void onLifecycleEvent(LifecycleEvent event);

}
