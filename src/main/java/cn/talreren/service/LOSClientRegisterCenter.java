/*
 * Process-wide registry of service clients held in static maps. It indexes each client by its
 * client name, by the callee it calls and by its caller name. register adds a client to all three
 * maps. unregister and unregisterByGear remove clients again, and the lookup methods read them
 * back. A single ReentrantLock makes the multi-map updates atomic and guards the ArrayList values,
 * which are not themselves thread-safe. The gear name is taken as the part of a client name before
 * its first '.'.
 */
package cn.talreren.service;

import cn.talreren.exception.LOException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.util.StringUtils;

/**
 * LOS Service Client相关信息注册中心
 * 供FacadeServiceClient使用
 */
public class LOSClientRegisterCenter {
    
    /**
     * Client name to client instance; its key set is also the source for gear lookups.
     */
    private static ConcurrentHashMap<String, LOServiceClient> serviceClientMap    = new ConcurrentHashMap<String, LOServiceClient>();
    
    /**
     * Callee name to the names of every client that calls it; each list is changed only while
     * holding lock.
     */
    private static ConcurrentHashMap<String, ArrayList<String>> callee2ClientsMap = new ConcurrentHashMap<String, ArrayList<String>>();
    
    /**
     * Caller name to one client name; registering the same caller name again replaces the earlier
     * entry.
     */
    private static ConcurrentHashMap<String, String> caller2ClientMap             = new ConcurrentHashMap<String, String>();
    
    /**
     * Guards the three-map update in register and unregister and the per-callee lists; it is
     * reentrant, so unregisterByGear can call unregister while holding it.
     */
    private static ReentrantLock lock                                             = new ReentrantLock();
    
    @SuppressFBWarnings(
            value = "AT_OPERATION_SEQUENCE_ON_CONCURRENT_ABSTRACTION",
            justification = "由外部锁lock防止并发执行，保证操作的原子性"
    )
    public static void register(String serviceClientName, String callerName, String calleeName, LOServiceClient serviceClient) throws LOException {
        
        try {
            lock.lock();
            
            // Expects a '.' in the client name; for "g1.x" the gear name is "g1".
            String gearName = serviceClientName.substring(0, serviceClientName.indexOf("."));
            
            // A duplicate client name throws before any map is changed, so all three maps stay
            // consistent.
            if (serviceClientMap.get(serviceClientName) != null) {
                
                String msg = String.format("LOSClient(%s) has been defined in gear(%s)", serviceClientName, gearName);
                throw new LOException(msg);
            }
            
            serviceClientMap.put(serviceClientName, serviceClient);
            
            // The callee's list is created on first use and then appended to, under the lock.
            ArrayList<String> clients = callee2ClientsMap.get(calleeName);
            if (clients == null) {
                clients = new ArrayList<String>();
                callee2ClientsMap.put(calleeName, clients);
            }
            clients.add(serviceClientName);
            
            caller2ClientMap.put(callerName, serviceClientName);
            
        } finally {
            lock.unlock();
        }
    }
    
    public static void unregisterByGear(String gearName) {
        
        // Holds the lock across both the lookup and the removals, so no register for this gear can
        // interleave.
        lock.lock();
        try {
            
            List<String> clientNames = getClientNamesByGearName(gearName);
            for (String serviceClientName : clientNames) {
                unregister(serviceClientName);
            }
            
        } finally {
            lock.unlock();
        }
    }
    
    static void unregister(String serviceClientName) {
        
        try {
            
            lock.lock();
            serviceClientMap.remove(serviceClientName);
            
            // Splits at the first '-': "a-b-c" gives caller "a" and callee "b-c".
            String callerName = serviceClientName.substring(0, serviceClientName.indexOf("-"));
            String calleeName = serviceClientName.substring(serviceClientName.indexOf("-") + 1);
            
            ArrayList<String> clients = callee2ClientsMap.get(calleeName);
            if (clients != null) {
                clients.remove(serviceClientName);
            }
            
            caller2ClientMap.remove(callerName);
            
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * 根据clientname查找ServiceClient
     */
    public static LOServiceClient getServiceClient(String serviceClientName) {
        // Single-map reads such as this one take no lock.
        return serviceClientMap.get(serviceClientName);
    }
    
    /**
     * 根据callername查找ServiceClient的clientname
     */
    public static String getClientName(String callerName) {
        return caller2ClientMap.get(callerName);
    }
    
    /**
     * 根据calleename查找ServiceClient的clientname
     */
    public static List<String> getClientNamesByCalleeName(String calleeName) {
        lock.lock();
        try {
            // 返回副本, 内部列表在锁内修改
            ArrayList<String> clients = callee2ClientsMap.get(calleeName);
            // Returns null when the callee has no list; otherwise it returns a copy, so callers
            // can iterate without the lock while the shared list keeps changing.
            return clients == null ? null : new ArrayList<String>(clients);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * 根据gearname查找ServiceClient的clientname
     */
    public static List<String> getClientNamesByGearName(String gearName) {
        
        ArrayList<String> clients = new ArrayList<String>();
        // A null or blank gear name yields an empty list, never null.
        if (!StringUtils.hasText(gearName)) {
            return clients;
        }
        
        for (String serviceClientName : serviceClientMap.keySet()) {
            
            // Runs without the lock over the concurrent map's key set, which tolerates concurrent
            // changes during the loop.
            String tempGearName = serviceClientName.substring(0, serviceClientName.indexOf("."));
            if (gearName.equals(tempGearName)) {
                clients.add(serviceClientName);
            }
        }
        
        return clients;
    }
    
    /**
     * 获取所有ServiceClient的clientname
     */
    public static Set<String> getAllClientNamesInBox() {
        // Returns the map's live key set, which reflects later registrations and removals.
        return serviceClientMap.keySet();
    }
    
    public static void refreshSpecificLOSClientInterceptors(String gearName) {
        
        // Each client of the gear is cast to FacadeServiceClient and asked to refresh its
        // interceptors; this loop runs without the lock.
        List<String> clientNames = getClientNamesByGearName(gearName);
        if (clientNames != null) {
            for (String clientName : clientNames) {
                ((FacadeServiceClient) serviceClientMap.get(clientName)).refreshSpecificLOSClientInterceptors();
            }
            
        }
    }
}
