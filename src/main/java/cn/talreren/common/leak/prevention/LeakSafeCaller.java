/*
 * Runs a Callable with the thread context class loader switched to a safe loader. It runs inside a
 * privileged block whose access control context carries the combiner that DomainCombinerRegistry
 * holds for a vulnerable loader. Setting the property lo.leakSafeCaller.enable to anything but
 * true runs the callable directly instead. The previous context loader is put back in a finally
 * block, so it is restored even when the callable throws.
 */
package cn.talreren.common.leak.prevention;

import cn.talreren.common.util.CommonUtils;

import java.lang.reflect.Constructor;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.DomainCombiner;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.concurrent.Callable;

public class LeakSafeCaller {

    private static final ProtectionDomain[] NO_DOMAINS = new ProtectionDomain[0];
    private static final AccessControlContext NO_DOMAINS_ACCESS_CONTROL_CONTEXT = new AccessControlContext(NO_DOMAINS);

    /**
     * Read on every call; Boolean.valueOf is true only for "true" in any letter case, so any other
     * value, a misspelling included, disables the safe path.
     */
    private static boolean isEnable() {
        String s = System.getProperty("lo.leakSafeCaller.enable", "true");
        return Boolean.valueOf(s);
    }

    /**
     * In both paths, any exception from the callable, checked or unchecked, reaches the caller
     * wrapped in a RuntimeException.
     */
    public static <V> V call(ClassLoader safeClassLoader, ClassLoader vulnerableClassLoader, Callable<V> callable) {
        if (isEnable()) {
            return safeCall(safeClassLoader, vulnerableClassLoader, callable);
        } else {
            return directCall(callable);
        }
    }

    private static <V> V directCall(Callable<V> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <V> V safeCall(ClassLoader safeClassLoader, ClassLoader vulnerableClassLoader, Callable<V> callable) {
        ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The value returned by the override is what the finally block restores.
            oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(safeClassLoader);

            PrivilegedAction<V> action = new PrivilegedAction<V>() {
                @Override
                public V run() {
                    try {
                        return callable.call();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };

            // Permission checks made inside the callable see the domains produced by this
            // context's combiner.
            return AccessController.doPrivileged(action, createAccessControlContext(vulnerableClassLoader));

        } finally {
            if (oldContextClassLoader != null) {
                CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
            }

        }
    }

    /**
     * Tries three ways in order. First the public constructor, which throws SecurityException when
     * a security manager denies the createAccessControlContext permission. Then the private
     * (ProtectionDomain[], DomainCombiner) constructor through reflection. Last, the caller's
     * current context, which carries no filtering combiner. The combiner is null when the loader
     * was never registered.
     */
    private static AccessControlContext createAccessControlContext(ClassLoader classloader) {
        DomainCombiner domainCombiner = DomainCombinerRegistry.getDomainCombiner(classloader);
        try {
            return new AccessControlContext(NO_DOMAINS_ACCESS_CONTROL_CONTEXT, domainCombiner);
        } catch (SecurityException e) {
            try {
                Constructor<AccessControlContext> constructor = AccessControlContext.class.getDeclaredConstructor(ProtectionDomain[].class, DomainCombiner.class);
                constructor.setAccessible(true);
                return constructor.newInstance(NO_DOMAINS, domainCombiner);
            } catch (Exception e1) {
                String message = "createAccessControlContext not granted and AccessControlContext could not be created via reflection";
                System.err.println(message);
                return AccessController.getContext();
            }
        }
    }



}
