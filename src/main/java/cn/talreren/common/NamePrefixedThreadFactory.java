/*
 * Thread factory that names each thread with a fixed prefix plus a counter shared by all threads
 * it creates, and makes every thread non-daemon.
 */
package cn.talreren.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程名为前缀加自增序号的ThreadFactory。<br>
 */
public class NamePrefixedThreadFactory implements ThreadFactory {

    private final AtomicInteger threadIndex = new AtomicInteger(0);

    private final String threadNamePrefix;

    public NamePrefixedThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet makes numbering start at 1 and stay unique under concurrent calls:
        // prefix worker- gives worker-1, then worker-2.
        String name = this.threadNamePrefix + threadIndex.incrementAndGet();

        Thread t = new Thread(r, name);
        // 不继承创建线程的daemon属性：box经JMX重启时，线程池由daemon线程创建，仍须使进程存活
        t.setDaemon(false);
        return t;
    }

}
