/*
 * Keeps one DomainCombiner for each registered class loader. On unregister, it strips that
 * combiner from the access control contexts that live threads inherited. register builds a
 * combiner that filters out protection domains tied to the loader, and getDomainCombiner hands it
 * to callers such as LeakSafeCaller. unregister walks each thread's inheritedAccessControlContext
 * down its privilegedContext chain and clears any combiner that is the removed instance. register
 * and unregister share one lock; lookups read the concurrent map without it.
 */
package cn.talreren.common.leak.prevention;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.util.LOReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessControlContext;
import java.security.DomainCombiner;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainCombinerRegistry {

    /**
     * Serializes register and unregister; getDomainCombiner never takes it.
     */
    private static volatile ReentrantLock lock = new ReentrantLock();
    /**
     * Holds a strong reference to each registered loader and its combiner until unregister removes
     * the entry.
     */
    private static ConcurrentHashMap<ClassLoader, DomainCombiner> map = new ConcurrentHashMap<>();
    /**
     * Private AccessControlContext fields read reflectively. A null combinerField makes
     * removeDomainCombiner do nothing; a null privilegedContextField stops it from descending into
     * nested contexts.
     */
    private static final Field combinerField = LOReflectionUtils
            .getDeclaredField(AccessControlContext.class, "combiner");
    private static final Field privilegedContextField = LOReflectionUtils.getDeclaredField(
            AccessControlContext.class, "privilegedContext");

    public static void register(ClassLoader classloader) {
        if (classloader == null) {
            return;
        }
        try {
            lock.lock();
            // A combiner is built on every call, but putIfAbsent keeps the first one, so
            // registering a loader twice leaves the original combiner in place.
            DomainCombiner domainCombiner = createDomainCombiner(classloader);
            map.putIfAbsent(classloader, domainCombiner);
        } finally {
            lock.unlock();
        }
    }

    public static void unregister(ClassLoader classloader) {
        if (classloader == null) {
            return;
        }
        try {
            lock.lock();
            // Removing the entry first means getDomainCombiner already returns null for this
            // loader while threads are being scrubbed.
            DomainCombiner domainCombiner = map.remove(classloader);
            if (domainCombiner != null) {
                tryRemoveDomainCombiner(domainCombiner);
            }
        } finally {
            lock.unlock();
        }
    }

    private static void tryRemoveDomainCombiner(DomainCombiner domainCombiner) {
        Field inheritedAccessControlContext = LOReflectionUtils.getDeclaredField(Thread.class,
                "inheritedAccessControlContext");
        if (inheritedAccessControlContext != null) {
            // Only each thread's inherited context is examined; if Thread has no such field,
            // nothing is done.
            for (Thread thread : getAllThreads()) {
                AccessControlContext accessControlContext = (AccessControlContext) LOReflectionUtils
                        .getFieldValue(inheritedAccessControlContext, thread);
                removeDomainCombiner(thread, accessControlContext, domainCombiner);
            }
        }
    }

    /**
     * Compares by identity, and descends to the nested privileged context whether or not this
     * level matched, stopping at a null context. A failure to clear the combiner is logged, and
     * the walk still continues.
     */
    protected static void removeDomainCombiner(Thread thread,
                                               AccessControlContext accessControlContext, DomainCombiner domainCombiner) {
        if (accessControlContext != null && combinerField != null) {
            if (LOReflectionUtils.getFieldValue(combinerField,
                    accessControlContext) == domainCombiner) {
                String message = AccessControlContext.class.getSimpleName() + " of thread " + thread
                        + " used custom combiner - unsetting";
                info(message);
                try {
                    LOReflectionUtils.setFieldValue(combinerField, accessControlContext, null);
                } catch (Exception e) {
                    error("unsetting combiner exception", e);
                }
            }

            if (privilegedContextField != null) {
                removeDomainCombiner(thread, (AccessControlContext) LOReflectionUtils
                        .getFieldValue(privilegedContextField, accessControlContext),
                        domainCombiner);
            }
        }
    }

    private static Collection<Thread> getAllThreads() {
        return getAllThreadsByNativeAPI();
    }

    private static Collection<Thread> getAllThreadsByNativeAPI() {
        // Starts empty, so a failed reflective call yields an empty list and unregister then
        // scrubs no threads.
        Thread[] threads = new Thread[0];
        try {
            Method getThreadsMethod = Thread.class.getDeclaredMethod("getThreads");
            getThreadsMethod.setAccessible(true);
            threads = (Thread[]) getThreadsMethod.invoke(null);
            getThreadsMethod.setAccessible(false);
        } catch (Exception e) {
            error("getAllThreadsByNativeAPI exception.", e);
        }

        List<Thread> output = new ArrayList<Thread>();
        for (Thread t : threads) {
            if (t != null) {
                output.add(t);
            }
        }
        return output;
    }

    /**
     * Returns null for a null or unregistered loader; LeakSafeCaller then builds its context with
     * a null combiner.
     */
    public static DomainCombiner getDomainCombiner(ClassLoader classloader) {
        if (classloader == null) {
            return null;
        }
        return map.get(classloader);
    }

    private static DomainCombiner createDomainCombiner(final ClassLoader classloader) {
        return new DomainCombiner() {
            @Override
            public ProtectionDomain[] combine(ProtectionDomain[] currentDomains,
                                              ProtectionDomain[] assignedDomains) {
                // assignedDomains never reach the result; a non-empty array is only logged.
                if (assignedDomains != null && assignedDomains.length > 0) {
                    String threadName = Thread.currentThread().getName();
                    String message = "Unexpected assignedDomains - please report to developer of this library! ThreadName: " + threadName;
                    info(message);
                }
                List<ProtectionDomain> output = new ArrayList<>();
                // A domain is kept when it has no class loader or when isSameOrDescendantsOf(its
                // loader, registered loader) is false. For example, [domain with no loader, domain
                // of the registered loader, domain of an unrelated loader] combines to [domain
                // with no loader, unrelated domain].
                for (ProtectionDomain protectionDomain : currentDomains) {
                    if (protectionDomain.getClassLoader() == null || !LOReflectionUtils.isSameOrDescendantsOf(protectionDomain.getClassLoader(), classloader)) {
                        output.add(protectionDomain);
                    }
                }
                return output.toArray(new ProtectionDomain[output.size()]);
            }
        };
    }

    private static final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

    private static void info(String s) {
        lifecycleLogger.info(s);
    }

    /**
     * Accepts a null throwable and then logs the message alone.
     */
    private static void error(String s, Throwable t) {
        if (t == null) {
            lifecycleLogger.error(s);
        } else {
            lifecycleLogger.error(s, t);
        }
    }

}
