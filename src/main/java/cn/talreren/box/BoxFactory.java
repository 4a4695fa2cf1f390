/*
 * Holds one process-wide Box behind a lock and replaces it with a new Box once the current one
 * reaches DESTROYED. The name and home setters go through getBox, so they always act on the live
 * instance, possibly a fresh one. It also stores the servlet context and the runtime version
 * string, which the lock does not guard.
 */
package cn.talreren.box;

import cn.talreren.common.LifecycleState;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;

public class BoxFactory {

    private static final Lock lock = new ReentrantLock();
    private static Box box = new Box();
    private static  String loRuntimeVersion = "1.0.0-RELEASE";

    public static Box getBox() {
        lock.lock();

        try {
            if (box == null) {
                box = new Box();
            } else {
                // After a destroy, the next caller gets a new Box instead of the dead one.
                if (box.getState().equals(LifecycleState.DESTROYED)) {
                    box = new Box();
                }
            }
            return box;
        } finally {
            lock.unlock();
        }
    }

    public static void setBoxName(String boxName) {
        getBox().setName(boxName);
    }

    public static void setBoxHome(String boxHome) {
        getBox().setBoxHome(boxHome);
    }

    public static void setServletContext(Object servletContext) {
        // Any object that is not a ServletContext makes this cast throw ClassCastException.
        ServletContextHolder.setServletContext((ServletContext) servletContext);
    }

    /**
     * 设置当前Lo运行时的版本
     * @param version
     */
    public static void setLoRuntimeVersion(String version) {
        loRuntimeVersion = version;
    }

    /**
     * 获取当前Lo运行时的版本
     * @return
     */
    public static String getLoRuntimeVersion() {
        return loRuntimeVersion;
    }
}
