/*
 * Holds process-wide static switches and per-name concurrency limits, and answers whether a
 * system, gear, service, caller or callee may be entered. Configuration arrives either as one JSON
 * document through configureByJson or through the separate configure and mark methods. Each
 * configure call merges its entries into the existing maps instead of replacing them. Callers wrap
 * each unit of work in an on... method and its matching after... method, which raise and lower
 * per-name in-flight counters. The throttling methods compare those counters with the configured
 * limits. Plain counters for box requests, started gears and callouts sit alongside them, but no
 * check in this class reads them.
 */
package cn.talreren.box;

import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BoxRuntimeResourceController {

    /**
     * JSON binding target for configureByJson. Every map starts empty and the box flag starts
     * true, so a field missing from the JSON applies no change to that part of the live state.
     */
    public static class BoxRuntimeResourceConfig {

        private boolean boxAccessable = true;

        private Map<String, Boolean> systemAccessable = new HashMap<>();

        private Map<String, Boolean> gearAccessable = new HashMap<>();

        private Map<String, Integer> systemThreadsNum = new HashMap<>();

        private Map<String, Integer> gearThreadsNum = new HashMap<>();

        private Map<String, Integer> gearCalloutThreadsNum = new HashMap<>();

        private Map<String, Integer> serviceThreadsNum = new HashMap<>();

        private Map<String, Integer> calleeThreadsNum = new HashMap<>();

        private Map<String, Integer> callerThreadsNum = new HashMap<>();

        public boolean isBoxAccessable() {
            return boxAccessable;
        }

        public void setBoxAccessable(boolean boxAccessable) {
            this.boxAccessable = boxAccessable;
        }

        public Map<String, Boolean> getSystemAccessable() {
            return systemAccessable;
        }

        public void setSystemAccessable(Map<String, Boolean> systemAccessable) {
            this.systemAccessable = systemAccessable;
        }

        public Map<String, Boolean> getGearAccessable() {
            return gearAccessable;
        }

        public void setGearAccessable(Map<String, Boolean> gearAccessable) {
            this.gearAccessable = gearAccessable;
        }

        public Map<String, Integer> getSystemThreadsNum() {
            return systemThreadsNum;
        }

        public void setSystemThreadsNum(Map<String, Integer> systemThreadsNum) {
            this.systemThreadsNum = systemThreadsNum;
        }

        public Map<String, Integer> getGearThreadsNum() {
            return gearThreadsNum;
        }

        public void setGearThreadsNum(Map<String, Integer> gearThreadsNum) {
            this.gearThreadsNum = gearThreadsNum;
        }

        public Map<String, Integer> getGearCalloutThreadsNum() {
            return gearCalloutThreadsNum;
        }

        public void setGearCalloutThreadsNum(Map<String, Integer> gearCalloutThreadsNum) {
            this.gearCalloutThreadsNum = gearCalloutThreadsNum;
        }

        public Map<String, Integer> getServiceThreadsNum() {
            return serviceThreadsNum;
        }

        public void setServiceThreadsNum(Map<String, Integer> serviceThreadsNum) {
            this.serviceThreadsNum = serviceThreadsNum;
        }

        public Map<String, Integer> getCalleeThreadsNum() {
            return calleeThreadsNum;
        }

        public void setCalleeThreadsNum(Map<String, Integer> calleeThreadsNum) {
            this.calleeThreadsNum = calleeThreadsNum;
        }

        public Map<String, Integer> getCallerThreadsNum() {
            return callerThreadsNum;
        }

        public void setCallerThreadsNum(Map<String, Integer> callerThreadsNum) {
            this.callerThreadsNum = callerThreadsNum;
        }

    }

    /**
     * Applies the parsed settings in a fixed order: the access flags first, then the six thread
     * limits, and the box flag last. Keys absent from the JSON keep their earlier values, because
     * each step merges. A null value inside an access or limit map makes ConcurrentHashMap.put
     * throw, and any steps already done stay applied.
     */
    public static void configureByJson(String config) {
        BoxRuntimeResourceConfig boxRuntimeResourceConfig = LOJsonUtil.jsonStringToObject(config, BoxRuntimeResourceConfig.class);
        configureSystemAccessable(boxRuntimeResourceConfig.getSystemAccessable());
        configureGearAccessable(boxRuntimeResourceConfig.getGearAccessable());
        configureSystemThreadsNum(boxRuntimeResourceConfig.getSystemThreadsNum());
        configureGearThreadsNum(boxRuntimeResourceConfig.getGearThreadsNum());
        configureGearCalloutThreadsNum(boxRuntimeResourceConfig.getGearCalloutThreadsNum());
        configureServiceThreadsNum(boxRuntimeResourceConfig.getServiceThreadsNum());
        configureCalleeThreadsNum(boxRuntimeResourceConfig.getCalleeThreadsNum());
        configureCallerThreadsNum(boxRuntimeResourceConfig.getCallerThreadsNum());
        markBoxCanBeAccess(boxRuntimeResourceConfig.isBoxAccessable());
    }

    /**
     * Volatile so a flag flipped by one thread is seen by request threads without locking. No
     * access check in this class reads it, so callers must test isBoxCanBeAccess themselves.
     */
    private static volatile boolean boxAccessable = true;

    private static final ConcurrentHashMap<String, Boolean> systemAccessable = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Boolean> gearAccessable = new ConcurrentHashMap<>();

    /**
     * The lock on the live map makes whole batches for the same map run one at a time. Readers
     * using get are not blocked and may see a batch half applied.
     */
    @SuppressFBWarnings(justification = "防止configureAccessable被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureSystemAccessable(Map<String, Boolean> config) {
        synchronized (systemAccessable) {
            configureAccessable(systemAccessable, config);
        }
    }

    @SuppressFBWarnings(justification = "防止configureAccessable被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureGearAccessable(Map<String, Boolean> config) {
        synchronized (gearAccessable) {
            configureAccessable(gearAccessable, config);
        }
    }

    /**
     * Copies each config entry into the live map, overwriting same-named keys and leaving all
     * other keys untouched. An empty config changes nothing.
     */
    private static void configureAccessable(ConcurrentHashMap<String, Boolean> map, Map<String, Boolean> config) {
        Iterator<Entry<String, Boolean>> iterator = config.entrySet().iterator();
        for (; iterator.hasNext();) {
            Entry<String, Boolean> e = iterator.next();
            String key = e.getKey();
            Boolean value = e.getValue();
            map.put(key, value);
        }
    }

    private static void markCanBeAccess(ConcurrentHashMap<String, Boolean> map, String key, boolean value) {
        map.put(key, value);
    }

    /**
     * Example: with systemAccessable {"a": false}, key "a" gives false, and key "b" gives true
     * through the null default.
     */
    private static boolean canBeAccess(ConcurrentHashMap<String, Boolean> map, String key) {
        Boolean accessable = map.get(key);
        if (accessable == null) {
            // 未配置的key默认允许访问
            accessable = true;
        }
        return accessable;
    }

    public static void markBoxCanBeAccess(boolean canBeAccess) {
        boxAccessable = canBeAccess;
    }

    public static boolean isBoxCanBeAccess() {
        return boxAccessable;
    }

    public static void markSystemCanBeAccess(String systemName, boolean canBeAccess) {
        markCanBeAccess(systemAccessable, systemName, canBeAccess);
    }

    /**
     * Both the flag and the thread limit must allow the system. The throttling check runs even
     * when the flag is already false.
     */
    public static boolean isSystemCanBeAccess(String systemName) {
        boolean canBeAccess = canBeAccess(systemAccessable, systemName);
        // 同时也检查该系统是否超负荷
        boolean permitted = throttlingSystem(systemName);
        if (canBeAccess && permitted) {
            return true;
        }
        return false;
    }

    public static void markGearCanBeAccess(String gearName, boolean canBeAccess) {
        markCanBeAccess(gearAccessable, gearName, canBeAccess);
    }

    /**
     * The service flag lives on the service's metadata object, not in a map here. A name the
     * metadata centre does not know is ignored silently.
     */
    public static void markServiceCanBeAccess(String serviceName, boolean canBeAccess) {
        LOSMetadata losMetadata = LOSMetadataCenter.getLOSMetadata(serviceName);
        if (losMetadata != null) {
            losMetadata.markServiceCanBeAccess(canBeAccess);
        }
    }

    public static boolean isGearCanBeAccess(String gearName) {
        boolean canBeAccess = canBeAccess(gearAccessable, gearName);
        // 同时也检查该组件是否超负荷
        boolean permitted = throttlingGear(gearName);
        if (canBeAccess && permitted) {
            return true;
        }
        return false;
    }

    /**
     * Only the thread limit is checked here. The flag set by markServiceCanBeAccess is not
     * consulted in this method.
     */
    public static boolean isServiceCanBeAccess(String serviceName) {
        // 检查该服务是否超负荷
        return throttlingService(serviceName);
    }

    /**
     * These three counters are bumped only by their public increment and decrement methods.
     * Pairing them is up to the callers, and throttling never reads them.
     */
    private static AtomicLong inBoxRequestCount = new AtomicLong(0);

    private static AtomicInteger startedGearsCount = new AtomicInteger(0);

    private static AtomicLong calloutCount = new AtomicLong(0);

    public static long incrementAndGetInBoxRequestCount() {
        return inBoxRequestCount.incrementAndGet();
    }

    public static long decrementAndGetInBoxRequestCount() {
        return inBoxRequestCount.decrementAndGet();
    }

    public static long getInBoxRequestCount() {
        return inBoxRequestCount.get();
    }

    public static int incrementAndGetStartedGearsCount() {
        return startedGearsCount.incrementAndGet();
    }

    public static int decrementAndGetStartedGearsCount() {
        return startedGearsCount.decrementAndGet();
    }

    public static int getStartedGearsCount() {
        return startedGearsCount.get();
    }

    public static long incrementAndGetCalloutCount() {
        return calloutCount.incrementAndGet();
    }

    public static long decrementAndGetCalloutCount() {
        return calloutCount.decrementAndGet();
    }

    public static long getCalloutCount() {
        return calloutCount.get();
    }

    /**
     * The six limit maps hold configured maximum in-flight counts per name. The matching
     * ...UsedThreadsNum maps below hold live counts, which onAccess creates lazily.
     */
    private static final ConcurrentHashMap<String, Integer> systemThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Integer> gearThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Integer> gearCalloutThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Integer> serviceThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Integer> callerThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, Integer> calleeThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicInteger> systemUsedThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicInteger> gearUsedThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicInteger> gearCalloutUsedThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicInteger> serviceUsedThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicInteger> callerUsedThreadsNum = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, AtomicInteger> calleeUsedThreadsNum = new ConcurrentHashMap<>();

    /**
     * Sum across all service names, moved together with serviceUsedThreadsNum by onAccessService
     * and afterAccessService.
     */
    private static final AtomicInteger allServiceUsedThreadNum = new AtomicInteger(0);

    /**
     * Serializes the live counter maps directly, so each value is read during serialization and
     * the maps are not captured at one instant together.
     */
    public static String getUsedThreadsNum() {
        Map<String, Object> map = new HashMap<>();
        map.put("systemUsedThreadsNum", systemUsedThreadsNum);
        map.put("gearUsedThreadsNum", gearUsedThreadsNum);
        map.put("gearCalloutUsedThreadsNum", gearCalloutUsedThreadsNum);
        map.put("serviceUsedThreadsNum", serviceUsedThreadsNum);
        map.put("callerUsedThreadsNum", callerUsedThreadsNum);
        map.put("calleeUsedThreadsNum", calleeUsedThreadsNum);
        map.put("allServiceUsedThreadNum", allServiceUsedThreadNum);
        return LOJsonUtil.objectToJsonString(map);
    }

    /**
     * Allows access until both a live counter and a limit exist for the key. A key that has never
     * been entered, or has no limit set, is always permitted. Access is refused only when the
     * count is strictly above the limit. Example: with limit 2, used 2 gives true and used 3 gives
     * false.
     */
    private static boolean throttling(ConcurrentHashMap<String, AtomicInteger> usedMap, ConcurrentHashMap<String, Integer> controlledMap,
            String key) {
        AtomicInteger usedValue = usedMap.get(key);
        Integer setValue = controlledMap.get(key);
        if (usedValue == null || setValue == null) {
            // 由于key不存在，上游可以操作该key
            return true;
        } else {
            int used = usedValue.get();
            int set = setValue;
            if (used > set) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean throttlingSystem(String systemName) {
        return throttling(systemUsedThreadsNum, systemThreadsNum, systemName);
    }

    public static boolean throttlingGear(String gearName) {
        return throttling(gearUsedThreadsNum, gearThreadsNum, gearName);
    }

    public static boolean throttlingGearCallout(String gearName) {
        return throttling(gearCalloutUsedThreadsNum, gearCalloutThreadsNum, gearName);
    }

    /**
     * Raises the callout counter for the gear. It must be paired with afterGearCallout for the
     * same name, or the count stays high and later throttlingGearCallout calls refuse.
     */
    public static void onGearCallout(String gearName) {
        onAccess(gearName, gearCalloutUsedThreadsNum);
    }

    public static void afterGearCallout(String gearName) {
        afterAccess(gearName, gearCalloutUsedThreadsNum);
    }

    public static boolean throttlingService(String serviceName) {
        return throttling(serviceUsedThreadsNum, serviceThreadsNum, serviceName);
    }

    public static boolean throttlingCaller(String callerName) {
        return throttling(callerUsedThreadsNum, callerThreadsNum, callerName);
    }

    public static void onCallerCallout(String callerName) {
        onAccess(callerName, callerUsedThreadsNum);
    }

    public static void afterCallerCallout(String callerName) {
        afterAccess(callerName, callerUsedThreadsNum);
    }

    public static boolean throttlingCallee(String calleeName) {
        return throttling(calleeUsedThreadsNum, calleeThreadsNum, calleeName);
    }

    public static void onCalleeCallin(String calleeName) {
        onAccess(calleeName, calleeUsedThreadsNum);
    }

    public static void afterCalleeCallin(String calleeName) {
        afterAccess(calleeName, calleeUsedThreadsNum);
    }

    /**
     * Same serialization as configureSystemAccessable, here for the per-service limit map.
     */
    @SuppressFBWarnings(justification = "防止configureThreads被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureServiceThreadsNum(Map<String, Integer> config) {
        synchronized (serviceThreadsNum) {
            configureThreads(serviceThreadsNum, config);
        }
    }

    @SuppressFBWarnings(justification = "防止configureThreads被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureCalleeThreadsNum(Map<String, Integer> config) {
        synchronized (calleeThreadsNum) {
            configureThreads(calleeThreadsNum, config);
        }
    }

    @SuppressFBWarnings(justification = "防止configureThreads被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureCallerThreadsNum(Map<String, Integer> config) {
        synchronized (callerThreadsNum) {
            configureThreads(callerThreadsNum, config);
        }
    }

    @SuppressFBWarnings(justification = "防止configureThreads被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureGearThreadsNum(Map<String, Integer> config) {
        synchronized (gearThreadsNum) {
            configureThreads(gearThreadsNum, config);
        }
    }

    @SuppressFBWarnings(justification = "防止configureThreads被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureGearCalloutThreadsNum(Map<String, Integer> config) {
        synchronized (gearCalloutThreadsNum) {
            configureThreads(gearCalloutThreadsNum, config);
        }
    }

    @SuppressFBWarnings(justification = "防止configureThreads被并发调用", value = { "JLM_JSR166_UTILCONCURRENT_MONITORENTER" })
    public static void configureSystemThreadsNum(Map<String, Integer> config) {
        synchronized (systemThreadsNum) {
            configureThreads(systemThreadsNum, config);
        }
    }

    /**
     * Merges the limits into the live map. Keys not in config keep their old limit, and a limit
     * can be changed but never removed this way.
     */
    private static void configureThreads(Map<String, Integer> map, Map<String, Integer> config) {
        Iterator<Entry<String, Integer>> iterator = config.entrySet().iterator();
        for (; iterator.hasNext();) {
            Entry<String, Integer> e = iterator.next();
            String key = e.getKey();
            Integer value = e.getValue();
            map.put(key, value);
        }
    }

    /**
     * Raises service, gear and system counters in that order. afterAccess lowers them in the same
     * order, and each on call needs one after call with the same three names.
     */
    public static void onAccess(String systemName, String gearName, String serviceName) {
        onAccessService(serviceName);
        onAccessGear(gearName);
        onAccessSystem(systemName);
    }

    public static void afterAccess(String systemName, String gearName, String serviceName) {
        afterAccessService(serviceName);
        afterAccessGear(gearName);
        afterAccessSystem(systemName);
    }

    // caller -> gearCallout -> callee

    public static void onAccessForCallout(String gearName, String callerName, String calleeName) {
        // Raises the gear's callout counter, the calling side's counter and the called side's
        // counter. afterAccessForCallout must receive the same three names.
        onGearCallout(gearName);
        onCallerCallout(callerName);
        onCalleeCallin(calleeName);
    }

    public static void afterAccessForCallout(String gearName, String callerName, String calleeName) {
        afterGearCallout(gearName);
        afterCallerCallout(callerName);
        afterCalleeCallin(calleeName);
    }

    /**
     * Also raises the all-services total, so the per-name count and the total stay in step only if
     * afterAccessService is called once per onAccessService.
     */
    public static void onAccessService(String serviceName) {
        onAccess(serviceName, serviceUsedThreadsNum);
        allServiceUsedThreadNum.incrementAndGet();
    }

    public static void afterAccessService(String serviceName) {
        afterAccess(serviceName, serviceUsedThreadsNum);
        allServiceUsedThreadNum.decrementAndGet();
    }

    public static void onAccessGear(String gearName) {
        onAccess(gearName, gearUsedThreadsNum);
    }

    public static void afterAccessGear(String gearName) {
        afterAccess(gearName, gearUsedThreadsNum);
    }

    public static void onAccessSystem(String systemName) {
        onAccess(systemName, systemUsedThreadsNum);
    }

    public static void afterAccessSystem(String systemName) {
        afterAccess(systemName, systemUsedThreadsNum);
    }

    /**
     * A new counter starts at 1 rather than 0, because the insert itself counts this access. If
     * putIfAbsent loses a race, the new object is thrown away and the winner's counter is raised.
     * Counters are never removed, so a key keeps its counter even at zero.
     */
    private static void onAccess(String key, ConcurrentHashMap<String, AtomicInteger> map) {
        AtomicInteger atomicInteger = map.get(key);
        if (atomicInteger == null) {
            atomicInteger = new AtomicInteger(1);
            AtomicInteger previous = map.putIfAbsent(key, atomicInteger);
            // 其他线程已先放入计数器时，在已有计数器上加一
            if (previous != null) {
                previous.incrementAndGet();
            }
        } else {
            atomicInteger.incrementAndGet();
        }
    }

    /**
     * Does nothing when no counter exists for the key. An extra call without a matching onAccess
     * pushes the count below the real number in flight, down past zero if repeated.
     */
    private static void afterAccess(String key, ConcurrentHashMap<String, AtomicInteger> map) {
        AtomicInteger atomicInteger = map.get(key);
        if (atomicInteger != null) {
            atomicInteger.decrementAndGet();
        }
    }

}
