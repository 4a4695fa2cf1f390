/*
 * Builds named thread pools from properties of the form "box.executor.<name>.<key>" and keeps them
 * in one shared static map, keyed by the full executor name. start groups the properties by name
 * and turns each group into a BoxExecutorServiceConfig. It adds the default, inner and async_call
 * pools with default settings when they are not configured, then creates and registers every pool
 * before shutting down the pools registered by the previous start. Lookups read the same map, and
 * so do the reject, stop and health methods, which forward to every registered BoxExecutorService.
 * Every pool overrides afterExecute so that task exceptions reach the log through printException.
 */
package cn.talreren.box;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.NamePrefixedThreadFactory;
import cn.talreren.common.SysoutUtil;
import cn.talreren.gear.Gear;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoxExecutorServiceFactory {

    /**
     * Each value is the full map key (prefix plus name), so
     * getInstance(ExecutorName.process.getValue()) finds the pool configured under
     * "box.executor.process.*". start creates only inner and async_call when they are missing; the
     * other names exist only if configured.
     */
    public enum ExecutorName {
        inner("box.executor.inner"), async_call("box.executor.async_call"),
        process("box.executor.process"), process_group("box.executor.process_group"),
        reduce("box.executor.reduce"), batch("box.executor.batch");


        private String value;

        ExecutorName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(BoxExecutorServiceFactory.class);

    private static final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

    private static final String CONFIG_KEY_SEPARATOR = ".";
    /**
     * With this prefix, the property "box.executor.process.threads" is split into the executor
     * name "box.executor.process" and the config key "threads".
     */
    private static final String CONFIG_PREFIX = "box.executor" + CONFIG_KEY_SEPARATOR;
    private static final String DEFAULT_EXECUTOR_NAME = CONFIG_PREFIX + "default";
    /**
     * Shared by every static method here; start overwrites entries while other threads may be
     * looking them up, which is why a concurrent map is used.
     */
    private static ConcurrentHashMap<String, BoxExecutorService> boxExecutorServices = new ConcurrentHashMap<String, BoxExecutorService>();

    /**
     * 初始化配置中定义的所有BoxExecutorService, 并将其实例存储在boxExecutorServices这个容器中
     * 未配置的default、inner、async_call线程池使用默认配置创建
     *
     * @param properties
     * @throws Exception
     */
    public static void start(Properties properties) throws Exception {
        try {
            // Snapshot taken before any new pool is registered, so the pools from the last start
            // can still be found and shut down once their replacements are live.
            Map<String, BoxExecutorService> previous = new HashMap<String, BoxExecutorService>(boxExecutorServices);

            Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();

            for (Map.Entry<Object, Object> e : properties.entrySet()) {

                // The casts throw ClassCastException for any non-String key or value, and start
                // wraps it in its own exception.
                String fullKey = (String) e.getKey();
                String value = (String) e.getValue();

                if (fullKey.startsWith(CONFIG_PREFIX)) {

                    // Finds the dot that ends the executor name. A key with nothing after the
                    // name, such as "box.executor.process", gives -1 here, and the substring below
                    // then throws, failing start.
                    int indexOfDotAfterName = fullKey.indexOf(CONFIG_KEY_SEPARATOR, CONFIG_PREFIX.length());

                    String name = fullKey.substring(0, indexOfDotAfterName);

                    // Everything after that dot is the config key, so "box.executor.a.b.c" gives
                    // name "box.executor.a" and key "b.c".
                    String key = fullKey.substring(indexOfDotAfterName + 1);

                    // Groups all keys of one executor into one map; a repeated key keeps the last
                    // value the iteration sees.
                    Map<String, String> config = configs.get(name);

                    if (config == null) {
                        config = new HashMap<String, String>();
                    }

                    config.put(key, value);

                    configs.put(name, config);
                }
            }


            Map<String, BoxExecutorServiceConfig> executorConfigs = new HashMap<String, BoxExecutorServiceConfig>();

            for (Map.Entry<String, Map<String, String>> e : configs.entrySet()) {
                String name = e.getKey();

                Map<String, String> value = e.getValue();

                BoxExecutorServiceConfig executorConfig = BoxExecutorServiceConfig.fromMap(name, value);

                executorConfigs.put(name, executorConfig);
            }

            //创建默认的线程池配置
            if (!executorConfigs.containsKey(DEFAULT_EXECUTOR_NAME)) {

                //未配置default, 使用默认配置
                lifecycleLogger.info("#{}# is not configured. Create using default settings :#{}#.", DEFAULT_EXECUTOR_NAME, BoxExecutorServiceConfig.defaultSettings());

                // Built from the name alone, with the settings the log line above reports as
                // defaultSettings().
                BoxExecutorServiceConfig config = new BoxExecutorServiceConfig(DEFAULT_EXECUTOR_NAME);

                executorConfigs.put(DEFAULT_EXECUTOR_NAME, config);
            }

            //创建inner线程池
            if (!executorConfigs.containsKey(ExecutorName.inner.getValue())) {

                //未配置inner, 使用默认配置
                lifecycleLogger.info("#{}# is not configured. Create using default settings :#{}#.",
                        ExecutorName.inner.getValue(), BoxExecutorServiceConfig.defaultSettings());

                BoxExecutorServiceConfig config = new BoxExecutorServiceConfig(ExecutorName.inner.getValue());

                executorConfigs.put(ExecutorName.inner.getValue(), config);
            }

            //创建async_call线程池
            if (!executorConfigs.containsKey(ExecutorName.async_call.getValue())) {

                //未配置async_call, 使用默认配置
                lifecycleLogger.info("#{}# is not configured. Create using default settings :#{}#.",
                        ExecutorName.async_call.getValue(), BoxExecutorServiceConfig.defaultSettings());

                BoxExecutorServiceConfig config = new BoxExecutorServiceConfig(ExecutorName.async_call.getValue());

                executorConfigs.put(ExecutorName.async_call.getValue(), config);
            }

            // Each put replaces any earlier pool of the same name at once, so lookups switch to
            // the new pool before the old one is shut down.
            for (Map.Entry<String, BoxExecutorServiceConfig> e : executorConfigs.entrySet()) {
                String name = e.getKey();
                BoxExecutorServiceConfig executorConfig = e.getValue();

                // inner is forced to setRejectOnNotAvailable(false) even when its configuration
                // says otherwise.
                if (name.equals(ExecutorName.inner.getValue())) {
                    //inner线程池不允许拒绝请求
                    executorConfig.setRejectOnNotAvailable(false);
                }

                //初始化线程池
                BoxExecutorService boxExecutorService = createBoxExecutorService(executorConfig);

                boxExecutorServices.put(name, boxExecutorService);
            }

            //box重启时，在新的线程池启动之后再关闭上一次启动的线程池，使进程中始终有存活的线程
            for (Map.Entry<String, BoxExecutorService> e : previous.entrySet()) {
                // The two-argument remove drops the entry only if it still maps to the old
                // instance. A name that was recreated above now maps to its new pool and keeps it,
                // while a name that is no longer configured disappears. Each shutdown can block up
                // to 120 seconds.
                boxExecutorServices.remove(e.getKey(), e.getValue());
                shutdownAndAwaitTermination(e.getValue().getExecutorService());
            }
        } catch (Exception e) {
            // If a pool fails to build, the pools already put stay registered and the previous
            // pools are not shut down.
            throw new Exception("BoxExecutorServiceFactory init exception.", e);
        }
    }


    /**
     * 用于关闭所有BoxExecutorService, 首先使用shutdown平稳关闭所有BoxExecutorService
     * 平稳关闭过程会等待所有的等待执行的和正在执行的runnable完成
     * 等待超过60秒后, 直接使用shutdownNow将未执行的runnable取消
     *
     * @see BoxExecutorServiceFactory#shutdownAndAwaitTermination(ExecutorService)
     */
    static void stop() {


        //用shutdown平稳关闭所有的BoxExecutorService
        for (Map.Entry<String, BoxExecutorService> e : boxExecutorServices.entrySet()) {

            // Pools are shut down one after another, so stop can block up to 120 seconds per pool.
            ExecutorService pool = e.getValue().getExecutorService();

            shutdownAndAwaitTermination(pool);
        }

        //移除所有已shutdown的BoxExecutorService
        Iterator<Map.Entry<String, BoxExecutorService>> it = boxExecutorServices.entrySet().iterator();

        // The entry-set iterator of a ConcurrentHashMap supports remove. Pools that are still
        // running after the forced shutdown stay in the map and are only reported.
        while (it.hasNext()) {
            Map.Entry<String, BoxExecutorService> e = it.next();

            String name = e.getKey();
            ExecutorService pool = e.getValue().getExecutorService();

            //只移除已经完全关闭的BoxExecutorService
            if (pool.isTerminated()) {
                it.remove();
            } else {
                String msg = String.format("BoxExecutorService is not terminated now, name: %s.", name);

                SysoutUtil.error(msg, BoxExecutorServiceFactory.class);
            }

        }

    }

    /**
     * 用平稳关闭的方式关闭线程池
     * @param pool
     */
    private static void shutdownAndAwaitTermination(ExecutorService pool) {
        // shutdown stops new submissions but lets queued and running tasks finish.
        pool.shutdown();

        try {
            //等待60秒, 超过等待时间后强制关闭线程池
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                // shutdownNow interrupts running tasks and drops queued ones. The result of the
                // second wait is ignored, so callers such as stop check isTerminated themselves.
                pool.shutdownNow();

                //强制关闭线程池后, 再等待60秒
                pool.awaitTermination(60, TimeUnit.SECONDS);
            }

        } catch (InterruptedException ie) {
            pool.shutdownNow();

            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 强制关闭所有的BoxExecutorService
     */
    static void stopNow() {

        //不对已shutdown的线程池做判断, 关闭所有
        for (Map.Entry<String, BoxExecutorService> e : boxExecutorServices.entrySet()) {

            String name = e.getKey();
            BoxExecutorService boxExecutorService = e.getValue();

            // Each pool gets its own try, so an exception from one pool does not keep the others
            // from being stopped. shutdownNow does not wait, and the entries stay in the map.
            try {
                ExecutorService executorService = boxExecutorService.getExecutorService();

                executorService.shutdownNow();

                String msg = String.format("stop BoxExecutorService, name: #%s#.", boxExecutorService.getName());
                SysoutUtil.error(msg, BoxExecutorServiceFactory.class);

            } catch (Exception exp) {
                String msg = String.format("stop BoxExecutorService exception, name: %s.", name);
                SysoutUtil.error(msg, exp, BoxExecutorServiceFactory.class);
            }

        }
    }

    /**
     * 使所有BoxExecutorService拒绝或恢复接收指定Gear的任务
     *
     * @param gear
     * @param reject 是否拒绝进入, true代表拒绝进入, false代表允许进入
     */
    public static void rejectGear(Gear gear, boolean reject) {

        // gear.getName() is called before any pool is touched, so a null gear throws here and
        // changes nothing.
        if (reject) {
            lifecycleLogger.info("Reject gear incoming request, gear name : {}.", gear.getName());
        } else {
            lifecycleLogger.info("Cancel rejecting gear incoming request, gear name : {}.", gear.getName());
        }


        // Forwards to every pool registered now; pools created by a later start do not inherit
        // this reject state from here.
        Collection<BoxExecutorService> all = getAll();

        for (BoxExecutorService e : all) {
            e.rejectGear(gear, reject);
        }
    }

    /**
     * 使所有BoxExecutorService拒绝box的任务进入
     */
    static void rejectBox() {

        lifecycleLogger.info("Reject box incoming request.");

        Collection<BoxExecutorService> all = getAll();

        for (BoxExecutorService e : all) {
            e.rejectBox();
        }
    }

    /**
     * 判断是否存在指定name的boxExecutorService
     *
     * @param name
     * @return
     */
    public static boolean has(String name) {
        // Expects the full name, for example "box.executor.process", not "process".
        return boxExecutorServices.containsKey(name);
    }

    /**
     * 返回默认的BoxExecutorService
     * 若不存在返回null
     *
     * @return
     */
    public static BoxExecutorService getInstance() {
        // Returns null until start has run.
        return boxExecutorServices.get(DEFAULT_EXECUTOR_NAME);
    }

    /**
     * 返回指定name的boxExecutorService
     *
     * @param name
     * @return
     */
    public static BoxExecutorService getInstance(String name) {
        return boxExecutorServices.get(name);
    }

    /**
     * 返回指定name的boxExecutorService
     * 若name相对应的BoxExecutorService不存在, boolean参数决定是否需要返回默认BoxExecutorService
     *
     * @param name
     * @param returnDefaultIfNotExist
     * @return
     */
    public static BoxExecutorService getInstance(String name, boolean returnDefaultIfNotExist) {
        // For example, with no "box.executor.batch" pool and returnDefaultIfNotExist true, this
        // returns the "box.executor.default" pool.
        if (has(name)) {
            return getInstance(name);
        }

        if (returnDefaultIfNotExist) {
            return getInstance();
        }

        return null;
    }

    /**
     * 线程池健康检查
     * 遍历BoxExecutorService集合, 判断是否已经关闭并在日志中进行记录
     * @return 有线程池已关闭则返回false, 否则返回true
     */
    static boolean healthCheck() {
        // Checks every pool instead of stopping at the first terminated one, so each terminated
        // pool gets its own log line.
        boolean healthy = true;

        for (Map.Entry<String, BoxExecutorService> e : boxExecutorServices.entrySet()) {
            String name = e.getKey();
            BoxExecutorService pool = e.getValue();

            if (pool.isTerminated()) {
                healthy = false;

                String msg = String.format("BoxExecutorService is terminated, name: %s.", name);
                lifecycleLogger.error(msg);
            }
        }

        return healthy;
    }

    /**
     * 返回所有的BoxExecutorService
     *
     * @return
     */
    static Collection<BoxExecutorService> getAll() {
        // A live view of the map values, so iterating it later reflects pools added or removed by
        // start and stop.
        return boxExecutorServices.values();
    }


    /**
     * 根据配置文件生成BoxExecutorService
     *
     * @param config
     * @return
     */
    private static BoxExecutorService createBoxExecutorService(BoxExecutorServiceConfig config) {

        //设置线程池的拒绝策略
        RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();
        // Any value that matches none of the three policy constants, null included, keeps
        // AbortPolicy, which throws RejectedExecutionException.
        ExecutorService executorService = null;

        if (BoxExecutorServiceConfig.POLICY_CALLER_RUNS.equals(config.getRejectedExecutionHandler())) {
            handler = new ThreadPoolExecutor.CallerRunsPolicy();
        } else if (BoxExecutorServiceConfig.POLICY_DISCARD.equals(config.getRejectedExecutionHandler())) {
            handler = new ThreadPoolExecutor.DiscardPolicy();
        } else if (BoxExecutorServiceConfig.POLICY_DISCARD_OLDEST.equals(config.getRejectedExecutionHandler())) {
            handler = new ThreadPoolExecutor.DiscardOldestPolicy();
        }

        String name = config.getName();
        // threads is used as both core and maximum size, so each pool has a fixed size. Because
        // core threads do not time out, the one-hour keep-alive below has no effect.
        int threads = config.getThreads();
        int queueSize = config.getQueueSize();

        // For "box.executor.process" the threads are named with the prefix
        // "box.executor.process_".
        String threadNamePrefix = getThreadNamePrefix(name);

        //判断是否为定时执行线程池
        if (config.isScheduled()) {
            //为定时执行线程池
            executorService = new ScheduledThreadPoolExecutor(threads,
                    new NamePrefixedThreadFactory(threadNamePrefix),
                    handler) {

                // The scheduled branch ignores queueSize, because ScheduledThreadPoolExecutor uses
                // its own unbounded delay queue. Cancelled tasks are removed from that queue, and
                // all core threads are started up front.
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);
                    printException(r, t);
                }
            };

            //设置定时线程池是否可以移除被取消的任务
            ((ScheduledThreadPoolExecutor) executorService).setRemoveOnCancelPolicy(true);
            //启动所有的核心线程
            ((ScheduledThreadPoolExecutor) executorService).prestartAllCoreThreads();

        } else {
            // A queue size of 1 means a SynchronousQueue, which buffers nothing, so a task
            // submitted while all threads are busy goes straight to the handler. Otherwise, with
            // threads 10 and queueSize 100, 10 tasks run, 100 wait, and the 111th goes to the
            // handler. A queueSize below 1 makes ArrayBlockingQueue throw
            // IllegalArgumentException.
            if (queueSize == 1) {
                //特殊模式, 当缓冲队列大小为1时创建一个同步队列
                executorService = new ThreadPoolExecutor(threads, threads,
                        1L, TimeUnit.HOURS,
                        new SynchronousQueue<Runnable>(),
                        new NamePrefixedThreadFactory(threadNamePrefix),
                        handler) {

                    @Override
                    protected void afterExecute(Runnable r, Throwable t) {
                        super.afterExecute(r, t);
                        printException(r, t);
                    }
                };
            } else {
                executorService = new ThreadPoolExecutor(threads, threads,
                        1L, TimeUnit.HOURS,
                        new ArrayBlockingQueue<Runnable>(queueSize),
                        new NamePrefixedThreadFactory(threadNamePrefix),
                        handler) {

                    @Override
                    protected void afterExecute(Runnable r, Throwable t) {
                        super.afterExecute(r, t);
                        printException(r, t);

                    }
                };
            }
            //启动所有的核心线程
            ((ThreadPoolExecutor) executorService).prestartAllCoreThreads();
        }

        // The config is passed along with the pool, so BoxExecutorService can read settings such
        // as rejectOnNotAvailable.
        return new BoxExecutorService(name, config, executorService);

    }

    /**
     * 获取thread name的前缀
     *
     * @param executorName
     * @return
     */
    private static String getThreadNamePrefix(String executorName) {
        // Appends "_" to the executor name, so "box.executor.inner" becomes "box.executor.inner_".
        StringBuilder builder = new StringBuilder();

        builder.append(executorName).append("_");

        return builder.toString();
    }

    /**
     * For a {@code submit} task, if an exception occurs,
     * it is bound to a {@code Future} and does not cause a task to terminate abnormally.
     * In order to record the exception information of this part of the task in the log,
     * when such a task exists, the printException method will try to print its exception stack.
     *
     * @param r
     * @param t
     */
    private static void printException(Runnable r, Throwable t) {
        // Tasks given to submit, and scheduled tasks, are wrapped in a Future that keeps the
        // exception, so t is null here and the exception has to be read back with get.
        if (t == null && r instanceof Future<?>) {
            try {
                Future<?> future = (Future<?>) r;
                // get is called only when the future is done, so it cannot block the worker
                // thread. A periodic scheduled task is not done after a normal run, so only its
                // failure or cancellation is logged.
                if (future.isDone())
                    future.get();
            } catch (CancellationException ce) {
                t = ce;
            } catch (ExecutionException ee) {
                t = ee.getCause();
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        if (t != null) {
            // The message can be null; the stack trace is still logged.
            logger.error(t.getMessage(), t);
        }
    }

}
