/*
 * Keeps a process-wide registry of LOSMetadata keyed by service name, plus the gear that
 * registered each name. Registration and removal run under one static ReentrantLock, so the
 * duplicate check and the two map writes happen together, while lookups read the
 * ConcurrentHashMaps without locking. Gear-level operations find a gear's services by scanning the
 * name-to-gear map and then act on each one.
 */
package cn.talreren.service;

import cn.talreren.common.LOLoggerNames;
import cn.talreren.exception.LOException;
import cn.talreren.exception.SameLOSDefinationException;
import cn.talreren.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class LOSMetadataCenter {

	private static final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);
	
	private static volatile ConcurrentHashMap<String, LOSMetadata> serviceName2losMetadataMap 
		= new ConcurrentHashMap<String, LOSMetadata>();
	private static volatile ConcurrentHashMap<String,String> serviceName2gearNameMap = new ConcurrentHashMap<>();
	
	private static volatile ReentrantLock lock = new ReentrantLock();
	
	
	//判断是否含有指定名称的服务
	public static boolean judgeServiceExistOrNot(String serviceName,Protocol protocol) {
		// Example: a service registered with enable list [A] returns true for protocol A or null
		// and false for any other protocol; an unknown name returns false. Relies on init() having
		// built losConfig for the registered metadata.
		LOSMetadata losMetadata = serviceName2losMetadataMap.get(serviceName);
		
		if(losMetadata != null){
		    //判断请求的协议是否匹配
			if(protocol == null) {//未指定协议时，存在该serviceName即为true
				return true;
			}
			Properties losConfig = losMetadata.getLosConfig();
			@SuppressWarnings("unchecked")
			List<Protocol> enableList = (List<Protocol>) losConfig.get(LOS.ENABLE_PROTOCOLS);
			if(enableList.contains(protocol)){
				return true;
			}
			return false;
		}else{
			return false;
		}
	}
	
	
	
	/**
	 * A second registration of the same service name throws SameLOSDefinationException naming both
	 * gears, and the first registration stays in place.
	 */
	public static void registLos(String serviceName,String gearName, LOSMetadata losMetadata) throws LOException {
		try{
			lock.lock();
			//判断ServiceName是否已经存在
			if(serviceName2losMetadataMap.get(serviceName) != null){
				String msg = String.format("LOS(%s) of gear(%s) has been defined in gear(%s)", serviceName,gearName,serviceName2gearNameMap.get(serviceName));
				throw new SameLOSDefinationException(msg);
			}
			serviceName2losMetadataMap.put(serviceName, losMetadata);
			serviceName2gearNameMap.put(serviceName,gearName);
		}finally{
			lock.unlock();
		}
	}
	
	
	public static void unRegistLos(String serviceName){
		try{
			lock.lock();
			lifecycleLogger.debug("unRegistLos, serviceName: #{}#.",serviceName);
			// Removing an unknown name is harmless: both removes return null, and only the debug
			// log shows it.
			LOSMetadata losMetadata = serviceName2losMetadataMap.remove(serviceName);
			lifecycleLogger.debug("unRegistLos, remove losMetadata: #{}#.",losMetadata);
			String gearName = serviceName2gearNameMap.remove(serviceName);
			lifecycleLogger.debug("unRegistLos, remove gearName: #{}#.",gearName);
		}finally{
			lock.unlock();
		}
	}
	
	public static void unregisterByGear(String gearName) {
		lifecycleLogger.info("unregisterByGear, gearName: #{}#.",gearName);
		// Names are collected before the lock is taken, so a service the gear registers after this
		// scan is not removed.
		List<String> serviceNames = getServiceNames(gearName);
		lifecycleLogger.info("unregisterByGear, serviceNames: #{}#.",serviceNames.toString());
		// The lock is reentrant, so each nested unRegistLos call can take it again while this loop
		// holds it, and no registration interleaves with the loop.
		lock.lock();
		try {
			for(String serviceName : serviceNames) {
				unRegistLos(serviceName);
			}
		}finally {
			lock.unlock();
		}
	}
	
	public static LOSMetadata getLOSMetadata(String serviceName){
		return serviceName2losMetadataMap.get(serviceName);
	}
	
	public static String getGearName(String serviceName) {
		return serviceName2gearNameMap.get(serviceName);
	}
	
	public static List<String> getServiceNames(String gearName){
		List<String> serviceNames = new ArrayList<String>();
		// A null, empty or whitespace-only gear name yields an empty list without scanning.
		if(StringUtils.hasText(gearName)==false) {
			return serviceNames;
		}
		// Linear scan of all registered services; the result follows the map's iteration order.
		for(String serviceName : serviceName2gearNameMap.keySet()) {
			if(gearName.equals( serviceName2gearNameMap.get(serviceName))) {
				serviceNames.add(serviceName);
			}
		}
		return serviceNames;
	}
	
	
	public static void refreshSpecificLOSFiltersForGear(String gearName){
		// Runs without the lock, so other threads may register or remove metadata while this loop
		// reads it.
		List<String> serviceNames = getServiceNames(gearName);
		if(serviceNames==null) {
			return;
		}
		for(String serviceName : serviceNames) {
			LOSMetadata losMetadata = serviceName2losMetadataMap.get(serviceName);
			if(losMetadata != null) {// 为 null 时已被并发注销
				losMetadata.refreshSpecificLOSFilters();
			}
		}
	}
	
	
}
