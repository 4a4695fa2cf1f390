/*
 * Template for components with a lifecycle. Each of init, start, stop and destroy takes one
 * reentrant lock and checks the current state. It then moves to a transitional state and runs the
 * subclass's matching Internal method, ending in the settled state, or in FAILED when that method
 * throws. After each state change, listeners are notified on the calling thread while the lock is
 * still held, if the new state maps to an event. start may itself call init or stop, and each call
 * logs its elapsed time through the subclass's lifecycle logger.
 */
package cn.talreren.common;

import cn.talreren.exception.LOException;
import cn.talreren.exception.LifecycleException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;

/**
 * 生命周期模板基类。<br>
 * 每个转换方法（init, start, stop, destroy）会被模板锁加锁，所以子类实现具体的Internal真实方法就不用考虑加锁的问题了。<br>
 * 每次状态转换后，若目标状态对应生命周期事件，则通知所有LifecycleListener。<br>
 */
public abstract class LifecycleBase implements Lifecycle {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Nanoseconds per millisecond; the integer division truncates, so 2,500,000 ns is logged as 2
     * ms.
     */
    private static final long ONE_MILLION = 1000L * 1000L;

    /**
     * Reentrant because start() calls init() or stop() while already holding it; a non-reentrant
     * lock would block that thread forever.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Volatile so getState and isAvailable can read it without the lock; it is written only inside
     * the locked transition methods.
     */
    private volatile LifecycleState state = LifecycleState.NEW;

    /**
     * Copy-on-write lets listeners be added or removed while an event is being delivered; the
     * delivery loop keeps iterating the snapshot it started with.
     */
    private CopyOnWriteArrayList<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
        // Listeners equal to one already registered are ignored, so each listener is notified once
        // per event.
        lifecycleListeners.addIfAbsent(listener);
    }

    @Override
    public LifecycleListener[] findLifecycleListeners() {
        // Snapshot copy: changing the returned array does not affect registration.
        return lifecycleListeners.toArray(new LifecycleListener[0]);
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public final void init() throws LifecycleException {

        // A null from an override falls back to this class's logger for the messages in this
        // method.
        Logger lifecycleLogger = getLifecycleLogger();
        if (lifecycleLogger == null) {
            lifecycleLogger = logger;
        }

        lifecycleLogger.info("#{}# starting init.", getName());
        // Timing starts before the lock is taken, so the logged cost includes any wait for another
        // transition to finish.
        long startTime = System.nanoTime();

        lock.lock();
        try {

            // Only NEW may be initialized; any other state throws without changing state or firing
            // events.
            if (!this.state.equals(LifecycleState.NEW)) {
                invalidTransition("before_init");
            }

            // Captured once so that both events of this transition carry the same prior state,
            // here NEW.
            LifecycleState stateBeforeExecute = this.state;

            setState(LifecycleState.INITIALIZING);
            // A listener that throws here stops delivery to later listeners, and leaves the state
            // at INITIALIZING without running initInternal.
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

            try {
                initInternal();
            } catch (Throwable t) {
                // Catching Throwable also turns Errors into a LifecycleException, after the FAILED
                // state and its event have been recorded.
                lifecycleLogger.error("#{}# initInternal exception.", getName(), t);

                setState(LifecycleState.FAILED);
                tryFireLifecycleEvent(stateBeforeExecute, this.state);

                throw new LifecycleException("Fail to initInternal.", t);
            }

            setState(LifecycleState.INITIALIZED);
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

        } finally {
            lock.unlock();
        }

        long endTime = System.nanoTime();

        // nanoseconds to milliseconds
        long cost = (endTime - startTime) / ONE_MILLION;

        lifecycleLogger.info("#{}# init completed, cost {}ms.", getName(), String.valueOf(cost));

    }

    protected abstract void initInternal() throws LOException;

    @Override
    public final void start() throws LifecycleException {

        Logger lifecycleLogger = getLifecycleLogger();
        if (lifecycleLogger == null) {
            lifecycleLogger = logger;
        }

        lifecycleLogger.info("#{}# starting start.", getName());
        long startTime = System.nanoTime();

        lock.lock();

        try {

            // Repeat calls return with a warning. The return still releases the lock through
            // finally but skips the completion log.
            if (state.equals(LifecycleState.STARTING) || state.equals(LifecycleState.STARTED)) {
                lifecycleLogger.warn("#{}# already started, state: {}.", getName(), getStateName());
                return;
            }

            // From NEW the path is NEW, INITIALIZING, INITIALIZED, STARTING, STARTED. From FAILED
            // it is FAILED, STOPPING, STOPPED, STARTING, STARTED. If that inner init or stop
            // throws, the exception propagates out of start and nothing is started.
            if (state.equals(LifecycleState.NEW)) {
                init();
            } else if (state.equals(LifecycleState.FAILED)) {
                stop();
            }

            // What remains must be INITIALIZED or STOPPED, so states such as DESTROYED or
            // INITIALIZING are rejected here.
            if (!state.equals(LifecycleState.INITIALIZED) && !state.equals(LifecycleState.STOPPED)) {
                invalidTransition("before_start");
            }

            LifecycleState stateBeforeExecute = this.state;

            setState(LifecycleState.STARTING);
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

            try {
                startInternal();
            } catch (Throwable t) {
                lifecycleLogger.error("#{}# startInternal exception.", getName(), t);

                setState(LifecycleState.FAILED);
                tryFireLifecycleEvent(stateBeforeExecute, this.state);

                throw new LifecycleException("Fail to startInternal.", t);
            }

            setState(LifecycleState.STARTED);
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

        } finally {
            lock.unlock();
        }

        long endTime = System.nanoTime();

        // nanoseconds to milliseconds
        long cost = (endTime - startTime) / ONE_MILLION;

        lifecycleLogger.info("#{}# start completed, cost {}ms.", getName(), String.valueOf(cost));

    }

    protected abstract void startInternal() throws LOException;

    @Override
    public final void stop() throws LifecycleException {

        Logger lifecycleLogger = getLifecycleLogger();
        if (lifecycleLogger == null) {
            lifecycleLogger = logger;
        }

        lifecycleLogger.info("#{}# starting stop.", getName());
        long startTime = System.nanoTime();

        lock.lock();

        try {

            if (this.state.equals(LifecycleState.STOPPING) || this.state.equals(LifecycleState.STOPPED)) {
                lifecycleLogger.warn("#{}# already stopped, state: {}.", getName(), getStateName());
                return;
            }

            // Only NEW, FAILED and STARTED may be stopped, and INITIALIZED is rejected. NEW goes
            // straight to STOPPED without initInternal ever running.
            if (!state.equals(LifecycleState.NEW) && !state.equals(LifecycleState.FAILED)
                    && !state.equals(LifecycleState.STARTED)) {
                invalidTransition("before_stop");
            }

            LifecycleState stateBeforeExecute = this.state;

            setState(LifecycleState.STOPPING);
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

            try {
                stopInternal();
            } catch (Throwable t) {
                lifecycleLogger.error("#{}# stopInternal exception.", getName(), t);

                setState(LifecycleState.FAILED);
                tryFireLifecycleEvent(stateBeforeExecute, this.state);

                throw new LifecycleException("Fail to stopInternal.", t);
            }

            setState(LifecycleState.STOPPED);
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

        } finally {
            lock.unlock();
        }

        long endTime = System.nanoTime();

        // nanoseconds to milliseconds
        long cost = (endTime - startTime) / ONE_MILLION;

        lifecycleLogger.info("#{}# stop completed, cost {}ms.", getName(), String.valueOf(cost));

    }

    protected abstract void stopInternal() throws LOException;

    @Override
    public final void destroy() throws LifecycleException {

        Logger lifecycleLogger = getLifecycleLogger();
        if (lifecycleLogger == null) {
            lifecycleLogger = logger;
        }

        lifecycleLogger.info("#{}# starting destroy.", getName());
        long startTime = System.nanoTime();

        lock.lock();

        try {

            if (this.state.equals(LifecycleState.DESTROYING) || this.state.equals(LifecycleState.DESTROYED)) {
                lifecycleLogger.warn("#{}# already destroyed, state: {}.", getName(), getStateName());
                return;
            }

            // Destroy is allowed from NEW, INITIALIZED, FAILED or STOPPED; a STARTED component
            // must be stopped first, or this throws.
            if (!state.equals(LifecycleState.NEW) && !state.equals(LifecycleState.INITIALIZED)
                    && !state.equals(LifecycleState.FAILED) && !state.equals(LifecycleState.STOPPED)) {
                invalidTransition("before_destroy");
            }

            LifecycleState stateBeforeExecute = this.state;

            setState(LifecycleState.DESTROYING);
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

            try {
                destroyInternal();
            } catch (Throwable t) {
                lifecycleLogger.error("#{}# destroyInternal exception.", getName(), t);

                // A failed destroy ends in FAILED, and destroy may be called again from there
                // because FAILED passes the check above.
                setState(LifecycleState.FAILED);
                tryFireLifecycleEvent(stateBeforeExecute, this.state);

                throw new LifecycleException("Fail to destroyInternal.", t);
            }

            setState(LifecycleState.DESTROYED);
            tryFireLifecycleEvent(stateBeforeExecute, this.state);

        } finally {
            lock.unlock();
        }

        long endTime = System.nanoTime();

        // nanoseconds to milliseconds
        long cost = (endTime - startTime) / ONE_MILLION;

        lifecycleLogger.info("#{}# destroy completed, cost {}ms.", getName(), String.valueOf(cost));

    }

    protected abstract void destroyInternal() throws LOException;

    @Override
    public LifecycleState getState() {
        return state;
    }

    @Override
    public String getStateName() {
        return state.name();
    }

    /**
     * The default empty name appears in every log line and error message; subclasses override it
     * to identify themselves.
     */
    public String getName() {
        return "";
    }

    /**
     * 子类可覆盖此方法以自定义生命周期日志的输出，默认返回不输出任何内容的Logger。<br>
     * 
     * @return Logger，不为null。<br>
     */
    protected Logger getLifecycleLogger() {
        return NOPLogger.NOP_LOGGER;
    }

    /**
     * Logs the change through getLifecycleLogger() and then writes the volatile field; every
     * caller holds the lock.
     */
    private void setState(LifecycleState toState) throws LifecycleException {
        getLifecycleLogger().info("LifecycleBase. {}, from state: {} to state: {}.", getName(), getStateName(),
                toState.name());
        this.state = toState;
    }

    /**
     * Only states whose getLifecycleEvent() is non-null produce an event, and the data map holds
     * just the key stateBeforeExecute. For a start from STOPPED, every event sent carries STOPPED.
     */
    private void tryFireLifecycleEvent(LifecycleState stateBeforeExecute, LifecycleState toState) {
        String eventType = toState.getLifecycleEvent();
        if (eventType != null) {
            // 发送生命周期事件
            Map<String, Object> data = new HashMap<>();
            data.put("stateBeforeExecute", stateBeforeExecute);
            fireLifecycleEvent(eventType, data);
        }
    }

    /**
     * Throws with the component name, the current state and a label such as before_start; the
     * state is left as it was.
     */
    private void invalidTransition(String eventType) throws LifecycleException {
        String msg = String.format("LifecycleBase.invalidTransition. #%s#, current state: #%s#, event: #%s#.",
                getName(), getStateName(), eventType);
        throw new LifecycleException(msg);
    }

    /**
     * @param eventType 能够识别出生命周期事件，不能为null。<br>
     * @param eventData 事件数据，可以为null。<br>
     */
    private void fireLifecycleEvent(String eventType, Object eventData) {
        // Listeners run in registration order on the calling thread while the transition lock is
        // held, so a slow listener delays the transition and a throwing one aborts it.
        LifecycleEvent event = new LifecycleEvent(this, eventType, eventData);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onLifecycleEvent(event);
        }
    }

    @Override
    public String toString() {
        return "LifecycleBase [getName()=" + getName() + ", getStateName()="
                + getStateName() + "]";
    }

    public static boolean isAvailable(LifecycleBase lifecycleBase) {
        // Delegates to the state's own isAvailable; a null argument throws NullPointerException.
        return lifecycleBase.getState().isAvailable();
    }

}
