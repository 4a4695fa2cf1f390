/*
 * Runs one gear, a named unit hosted by a box, through the initInternal, startInternal,
 * stopInternal and destroyInternal hooks it overrides from LifecycleBase, and serves that gear's
 * service requests as a ServiceHandler. Init builds the gear directory, reads the gear properties
 * and creates a dedicated GearClassLoader with an optional leak preventor. Start configures
 * log4j2, refreshes a gear Spring context, collects gear-wide filters and handlers by bean name,
 * merges them into each service's LOSMetadata and exports the services. Stop reverses start and
 * waits for requests that handleRequest still counts, and destroy releases the class loader and
 * runs leak cleanups. Start reads the directory, config attrs and class loader built by init, so
 * init must come first.
 */
package cn.talreren.gear;

import cn.talreren.box.BoxBase;
import cn.talreren.box.BoxExecutorService;
import cn.talreren.box.BoxExecutorServiceFactory;
import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventorFactory;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.common.CommonLog4j2Configurer;
import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.Directory;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.LOSpringContext;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.Log4j2Configurer;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.TempDirCleaner;
import cn.talreren.common.beanutils.BeanMetaDataRegistCenter;
import cn.talreren.common.leak.prevention.DomainCombinerRegistry;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSExportException;
import cn.talreren.panel.PanelFactory;
import cn.talreren.panel.PanelURL;
import cn.talreren.service.DefaultServiceFilterChain;
import cn.talreren.service.FilterMergeMode;
import cn.talreren.service.HttpInboundServiceFilter;
import cn.talreren.service.HttpOutboundServiceFilter;
import cn.talreren.service.InboundServiceFilter;
import cn.talreren.service.InboundServiceInterceptor;
import cn.talreren.service.InvokeServiceExceptionHandler;
import cn.talreren.service.LOS;
import cn.talreren.service.LOSClientRegisterCenter;
import cn.talreren.service.LOSFilters;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.OrderComparator;
import cn.talreren.service.OrderReversedComparator;
import cn.talreren.service.OutboundServiceFilter;
import cn.talreren.service.OutboundServiceInterceptor;
import cn.talreren.service.ServiceExceptionHandler;
import cn.talreren.service.ServiceHandler;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The box class loader and Spring context passed in are handed on to the gear class loader, the
 * leak preventor factory and the gear Spring context.
 */
public class Gear extends LifecycleBase implements ServiceHandler {
	
	/**
	 * Used only for per-request errors in handleRequest; every lifecycle step logs through
	 * lifecycleLogger instead.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);
	
	/**
	 * Bean name of the MessageSource fetched from the gear Spring context right after refresh;
	 * that source backs every error response built in handleRequest.
	 */
	private static final String _GEAR_MESSAGE_SOURCE = "_gear_message_source";
	
	/**
	 * Sorts the inbound filter, exception handler and HTTP inbound filter lists during
	 * resolveLosFilters.
	 */
	private static final OrderComparator order = new OrderComparator();
	
	/**
	 * Used for the outbound and HTTP outbound lists, giving them the opposite order to the inbound
	 * ones.
	 */
	private static final OrderReversedComparator orderReversed = new OrderReversedComparator();
	
	private BoxBase box;
	
	private ClassLoader boxClassLoader;
	
	private ConfigurableApplicationContext boxApplicationContext;
	
	private String name;
	
	private String gearHome;
	
	/**
	 * Stays -1 until every start step has succeeded, and is set back to -1 at the end of a
	 * successful stopInternal.
	 */
	private long gearStartTime = -1;
	
	private GearConfigAttrs gearConfigAttrs;
	
	private GearClassLoader gearClassLoader;
	
	private Directory gearDirectory;
	
	private GearSpringContext gearSpringContext;
	
	private MessageSource gearMessageSource;
	
	private PanelURL gearLog4j2Url;
	
	private Log4j2Configurer gearLog4j2Configurer;
	
	/**
	 * Number of handleRequest calls in progress; raised on entry, lowered in a finally block, and
	 * polled by stopInternal before it tears anything down.
	 */
	private AtomicLong inGearRequestCount = new AtomicLong(0);
	
	/**
	 * Set by startInternal; stopInternal cancels it with cancel(false), so a cleaner pass already
	 * running is allowed to finish.
	 */
	private ScheduledFuture<?> tempDirCleanerFuture;
	
	/*
	 * gear全局级过滤器和拦截器
	 * 由各个LOSMetadata的配置进行过滤和合并
	 */
	private List<InboundServiceFilter> inboundServiceFilters = new ArrayList<InboundServiceFilter>();
	
	private List<OutboundServiceFilter> outboundServiceFilters = new ArrayList<OutboundServiceFilter>();
	
	/**
	 * The two interceptor lists are filled in startInternal and cleared in stopInternal, but
	 * resolveLosFilters does not merge them into any LOSMetadata; they are reached only through
	 * their getters.
	 */
	private List<InboundServiceInterceptor> inboundServiceInterceptors = new ArrayList<InboundServiceInterceptor>();
	
	private List<OutboundServiceInterceptor> outboundServiceInterceptors = new ArrayList<OutboundServiceInterceptor>();
	
	private List<ServiceExceptionHandler> serviceExceptionHandlers = new ArrayList<ServiceExceptionHandler>();
	
	/**
	 * Filled and cleared like the other lists, but not read by forMerge or forOverride.
	 */
	private List<InvokeServiceExceptionHandler> invokeServiceExceptionHandlers = new ArrayList<InvokeServiceExceptionHandler>();
	
	private List<HttpInboundServiceFilter> httpInboundServiceFilters = new ArrayList<HttpInboundServiceFilter>();
	
	/**
	 * Its contents are appended to each service's HTTP outbound list only when the service uses
	 * MERGE mode.
	 */
	private List<HttpOutboundServiceFilter> httpOutboundServiceFilter = new ArrayList<HttpOutboundServiceFilter>();
	
	/**
	 * This preventor will be initialized after gearClassLoader init, and call 'runPreClassLoaderInitiators' inside 'initInternal',
	 * that means if there are some classes loaded by this gearClassLoader maybe leak to memory in this init process, still can be cleaned up on destroy.
	 */
	private ClassLoaderLeakPreventor gearLeakPreventor;
	
	/**
	 * Only stores references. Directory, config, class loader and Spring context are built later,
	 * so their getters return null until initInternal and startInternal have run.
	 */
	public Gear(String name, String gearHome, BoxBase box, ClassLoader boxClassLoader, ConfigurableApplicationContext boxApplicationContext){
		this.name = name;
		this.gearHome = gearHome;
		this.box = box;
		this.boxClassLoader = boxClassLoader;
		this.boxApplicationContext = boxApplicationContext;
	}
	
	@Override
	public String getName(){
		return name;
	}
	
	/**
	 * get gear start time
	 * @return gear start time, if gear not started return -1.
	 */
	public long getGearStartTime(){
		return gearStartTime;
	}
	
	/**
	 * get gear system name
	 * @return Returns the system name.
	 */
	public String getSystemName(){
		// Reads the config attrs built in initInternal, so it needs init to have run.
		return gearConfigAttrs.getSystemName();
	}
	
	@Override
	protected Logger getLifecycleLogger(){
		return lifecycleLogger;
	}
	
	@Override
	protected void initInternal() throws LOException{
		getLifecycleLogger().info("#{}#, initing gear.", getName());
		try{
			// gear directory
			getLifecycleLogger().info("#{}#, initing gear directory.", getName());
			File rootDirectory = new File(gearHome);
			if(!rootDirectory.exists()){
				rootDirectory.mkdirs();
			}
			// The flag handed to GearDirectory is false only when CommonUtils.isManual() reports
			// manual mode.
			boolean deleteOnExists = true;
			if(CommonUtils.isManual()){
				deleteOnExists = false;
			}
			// The root is created first if it is missing, so GearDirectory is always given an
			// existing path when mkdirs succeeds.
			gearDirectory = new GearDirectory(rootDirectory, deleteOnExists);
			getLifecycleLogger().info("#{}#, gear directory: #{}#.", getName(), gearDirectory.toString());
			
			// gear config attrs
			getLifecycleLogger().info("#{}#, initing gear config.", getName());
			Properties properties = getGearConfig();
			gearConfigAttrs = new GearConfigAttrs(getName(), properties);
			// The canonical temp path is stored in the config attrs object, which startInternal
			// later places into the Spring attributes under the key attributes.
			gearConfigAttrs.setGearDirTemp(gearDirectory.getTempDirectory().getCanonicalPath());
			getLifecycleLogger().info("#{}#, gear config attrs: #{}#.", getName(), gearConfigAttrs.toString());
			
			// gear classLoader
			getLifecycleLogger().info("#{}#, initing gear classloader.", getName());
			gearClassLoader = new GearClassLoader(getName(), gearDirectory, boxClassLoader, gearConfigAttrs.getGroupId(), gearConfigAttrs.getArtifactId(), gearConfigAttrs.getVersion());
			gearClassLoader.init();
			
			// register DomainCombiner
			getLifecycleLogger().info("#{}#, DomainCombinerRegistry.register, classloader: #{}#.", getName(), gearClassLoader.getName());
			// Registration uses the same loader instance that destroyInternal later unregisters
			// after closing it.
			DomainCombinerRegistry.register(gearClassLoader);
			
			// Must follow class loader creation because the preventor is built for gearClassLoader
			// and runs its pre-initiators against it.
			preventLeakOnInit();
			
			getLifecycleLogger().info("#{}#, Gear ClassLoader: #{}#.", getName(), gearClassLoader.toString());
			
		}catch(LOException e){
			throw e;
		}catch(Exception e){
			throw new LOException("Gear.initInternal exception", e);
		}
		getLifecycleLogger().info("#{}#, gear inited.", getName());
	}
	
	/**
	 * Every failure is logged at info and swallowed, so a broken prevention setup never stops
	 * init. If the failure comes before newLeakPreventor returns, gearLeakPreventor stays null and
	 * preventLeakOnDestroy does nothing.
	 */
	private void preventLeakOnInit(){
		boolean classloaderLeakPreventionEnable = gearConfigAttrs.isClassloaderLeakPreventionEnable();
		if(!classloaderLeakPreventionEnable){
			getLifecycleLogger().info("#{}#, gear.classloader.leak.prevention.enable is false.", getName());
			return;
		}
		
		try{
			getLifecycleLogger().info("#{}#, preventLeakOnInit.", getName());
			
			String classPathPrefix = "cn/talreren/gear/";
			String configKey = "_lo_gear_classloader_leak_prevention.properties";
			// The prevention switches come from a fixed classpath prefix and key, independent of
			// the gear name and of the gear properties.
			String preventionConfig = ConfigHelper.getClassPathConfigValue(classPathPrefix, configKey);
			Properties properties = new Properties();
			properties.load(new StringReader(preventionConfig));
			
			// The entries are copied into a String map because the factory takes Map<String,
			// String>. The casts hold because Properties.load only stores strings.
			Map<String, String> switches = new HashMap<String, String>();
			Set<Entry<Object, Object>> entrySet = properties.entrySet();
			for(Entry<Object, Object> e : entrySet){
				switches.put((String)e.getKey(), (String)e.getValue());
			}
			
			getLifecycleLogger().info("#{}#, preventLeakOnInit switches: {}.", getName(), switches);
			
			// classloader of box
			ClassLoaderLeakPreventorFactory factory = new ClassLoaderLeakPreventorFactory(boxClassLoader, switches);
			
			// The factory is built on the box class loader, and the preventor it returns targets
			// the gear class loader, whose leftovers are cleaned up in preventLeakOnDestroy.
			gearLeakPreventor = factory.newLeakPreventor(gearClassLoader);
			
			gearLeakPreventor.runPreClassLoaderInitiators();
			
		}catch(Throwable t){
			getLifecycleLogger().info("#{}#, preventLeakOnInit exception.", getName(), t);
		}
	}
	
	/**
	 * Prevention counts as enabled when the config attrs are missing, so a preventor created
	 * before a later init failure is still cleaned up. Cleanup errors are logged, not thrown, and
	 * the field is nulled afterwards, so a second call does nothing.
	 */
	private void preventLeakOnDestroy(){
		boolean classloaderLeakPreventionEnable = true;
		if(gearConfigAttrs != null){
			classloaderLeakPreventionEnable = gearConfigAttrs.isClassloaderLeakPreventionEnable();
		}
		if(!classloaderLeakPreventionEnable){
			return;
		}
		if(gearLeakPreventor == null){
			return;
		}
		
		getLifecycleLogger().info("#{}#, preventLeakOnDestroy.", getName());
		
		try {
			gearLeakPreventor.runCleanUps();
		} catch (Throwable t) {
			getLifecycleLogger().info("#{}#, preventLeakOnDestroy exception.", getName(), t);
		}
		gearLeakPreventor = null;
	}
	
	/**
	 * Builds the key as the GEAR group value, a slash, then the name plus .properties. For
	 * example, a gear named orders ends in /orders.properties. Content that is missing or
	 * whitespace-only raises IllegalArgumentException, which initInternal wraps in LOException.
	 */
	private Properties getGearConfig() throws LOException{
		StringBuilder sb = new StringBuilder();
		sb.append(ConfigGroup.GEAR.getValue()).append("/");
		sb.append(getName()).append(".properties");
		String configKey = sb.toString();
		
		getLifecycleLogger().info("#{}#, get gear config, configKey: #{}#.", getName(), configKey);
		String configValue = ConfigHelper.getConfigValue(configKey);
		if(StringUtils.hasText(configValue) == false){
			String format = "#%s# is not exist or content is empty.";
			String msg = String.format(format, configKey);
			throw new IllegalArgumentException(msg);
		}
		
		Properties sysProperties = System.getProperties();
		// The raw text is parsed together with the JVM system properties; how the two combine is
		// decided inside PropertiesUtil.toProperties.
		return PropertiesUtil.toProperties(configValue, sysProperties);
	}
	
	@Override
	protected void startInternal() throws LOException{
		getLifecycleLogger().info("#{}#, starting gear.", getName());
		try{
			// a gear stopped before rejects no more once it starts again
			BoxExecutorServiceFactory.rejectGear(this, false);
			
			// startLog4j2
			if(gearConfigAttrs.isLog4j2Enable()){
				startLog4j2();
			}else{
				getLifecycleLogger().info("#{}#, gear.log4j2.enable is false.", getName());
			}
			
			// refresh spring
			getLifecycleLogger().info("#{}#, starting spring.", getName());
			// The whole config attrs object goes in under the key attributes, and then each gear
			// property is added flat. Because putAll runs second, a gear property literally named
			// attributes would replace the object.
			Map<Object, Object> attributes = new HashMap<Object, Object>();
			attributes.put("attributes", gearConfigAttrs);
			attributes.putAll(gearConfigAttrs.getProperties());
			gearSpringContext = new GearSpringContext(boxApplicationContext, getName(), attributes, gearClassLoader);
			refreshSpring();
			// Looked up only after refreshSpring, since the bean does not exist before the context
			// is refreshed.
			gearMessageSource = gearSpringContext.getBean(_GEAR_MESSAGE_SOURCE, MessageSource.class);
			
			// inboundServiceFilters/outboundServiceFilters
			// inboundServiceInterceptors/outboundServiceInterceptors
			// serviceExceptionHandlers
			getLifecycleLogger().info("#{}#, configuring filters, interceptors, exceptionHandlers.", getName());
			// Each configured name list becomes a HashSet first, so duplicate names cause only one
			// lookup, but the configured order is lost. Order is restored only by the comparator
			// sorts in resolveLosFilters.
			inboundServiceFilters.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getInboundServiceFilters()), InboundServiceFilter.class));
            outboundServiceFilters.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getOutboundServiceFilters()), OutboundServiceFilter.class));
            inboundServiceInterceptors.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getInboundServiceInterceptors()), InboundServiceInterceptor.class));
            outboundServiceInterceptors.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getOutboundServiceInterceptors()), OutboundServiceInterceptor.class));
            serviceExceptionHandlers.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getServiceExceptionHandlers()), ServiceExceptionHandler.class));
            
            // invokeServiceExceptionHandlers
            invokeServiceExceptionHandlers.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getInvokeServiceExceptionHandlers()), InvokeServiceExceptionHandler.class));
            
            // httpInboundServiceFilters/httpOutboundServiceFilters
            httpInboundServiceFilters.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getHttpInboundServiceFilters()), HttpInboundServiceFilter.class));
            httpOutboundServiceFilter.addAll(gearSpringContext.getBeansByNames(new HashSet<String>(gearConfigAttrs.getHttpOutboundServiceFilters()), HttpOutboundServiceFilter.class));
            
            // refresh gear LOS filters, LOClient interceptors
            getLifecycleLogger().info("#{}#, refresh LOS filters.", getName());
            // Both registries are refreshed for this gear before resolveLosFilters and
            // exportGearServices read service metadata from LOSMetadataCenter.
            LOSMetadataCenter.refreshSpecificLOSFiltersForGear(getName());
            getLifecycleLogger().info("#{}#, refresh LOSClient interceptors.", getName());
            LOSClientRegisterCenter.refreshSpecificLOSClientInterceptors(getName());
            
            // resolve LOS filters
            getLifecycleLogger().info("#{}#, resolve all LOS filters.", getName());
            // Runs before exportGearServices, so each service's filter chain lists are complete by
            // the time the box exports it.
            resolveLosFilters();
            
            // export services
			getLifecycleLogger().info("#{}#, exportGearServices.", getName());
			exportGearServices();
			
			getLifecycleLogger().info("#{}#, starting scheduled task.", getName());
			startScheduledTask();
			
			// Recorded only after every step above has succeeded.
			gearStartTime = System.currentTimeMillis();
			
		}catch(LOException e){
			throw e;
		}catch(Exception e){
			throw new LOException("Gear.startInternal exception", e);
		}
		getLifecycleLogger().info("#{}#, gear started.", getName());
	}
	
	/**
	 * The refresh runs with the gear class loader as thread context class loader, so loads made
	 * through the context loader during bean creation resolve against the gear. The previous
	 * loader is restored in finally, even when refresh throws, unless that previous loader was
	 * null.
	 */
	private void refreshSpring(){
		getLifecycleLogger().info("#{}#, refresh spring.", getName());
		
		// override thread context classloader
		ClassLoader oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(gearClassLoader);
		try{
			gearSpringContext.refresh();
		}finally{
			if(oldContextClassLoader != null){
				// restore thread context classloader
				CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
			}
		}
	}
	
	/**
	 * The config key is the GEAR group value, a slash, then the name plus .log4j2.xml, and the
	 * same file name is passed to the configurer with the gear config directory. After the first
	 * configure call, the configurer is registered as a change listener on the same PanelURL, and
	 * stopLog4j2 removes it by the configurer's name.
	 */
	private void startLog4j2() throws LOException{
		getLifecycleLogger().info("#{}#, start log4j2.", getName());
		String log4j2FileName = getName() + ".log4j2.xml";
		StringBuilder sb = new StringBuilder();
		sb.append(ConfigGroup.GEAR.getValue()).append("/");
		sb.append(log4j2FileName);
		String log4j2FilePath = sb.toString();
		
		// init logger and launch configurer
		getLifecycleLogger().info("#{}#, starting log4j2, config key: {}.", getName(), log4j2FilePath);
		gearLog4j2Url = new PanelURL(log4j2FilePath);
		// get config content
		String logConfigValue = ConfigHelper.getConfigValue(gearLog4j2Url);
		// launch configurer
		gearLog4j2Configurer = new CommonLog4j2Configurer(getLifecycleLogger(), gearDirectory.getConfigDirectory(), log4j2FileName, gearClassLoader);
		gearLog4j2Configurer.configure(logConfigValue);
		// register Log4j2Configurer on log4j2 resource
		PanelFactory.getPanel().addConfigChangeListener(gearLog4j2Url, gearLog4j2Configurer);
	}
	
	/**
	 * Does nothing unless startLog4j2 got far enough to create a configurer. Both fields are
	 * nulled so a repeated stop is a no-op.
	 */
	private void stopLog4j2() throws LOException{
		getLifecycleLogger().info("#{}#, stop log4j2.", getName());
		if(gearLog4j2Configurer != null){
		    gearLog4j2Configurer.shutdown();
			PanelFactory.getPanel().removeConfigChangeListener(gearLog4j2Url, gearLog4j2Configurer.getName());
			gearLog4j2Url = null;
			gearLog4j2Configurer = null;
		}
	}
	
	private void startScheduledTask(){
		getLifecycleLogger().debug("#{}#, scheduling TempDirCleaner.", getName());
		BoxExecutorService boxExecutorService = BoxExecutorServiceFactory.getInstance(BoxExecutorServiceFactory.ExecutorName.inner.getValue());
		// Uses the box inner executor. The first pass runs one hour after start, and each later
		// pass runs four hours after the previous one finishes, because the delay is fixed rather
		// than a fixed rate.
		tempDirCleanerFuture = boxExecutorService.scheduleWithFixedDelay(new TempDirCleaner(gearDirectory.getTempDirectory(), gearConfigAttrs.getTempFilesKeepMaxHours()), 1, 4, TimeUnit.HOURS);
	}
	
	/**
	 * Services are exported in the order LOSMetadataCenter returns their names. The first failure
	 * throws out of the loop, leaves the services before it exported, and fails startInternal.
	 */
	private void exportGearServices() throws LOSExportException{
		String gearName = getName();
		getLifecycleLogger().info("#{}#, export gear services.", gearName);
		List<String> serviceNames = LOSMetadataCenter.getServiceNames(gearName);
		if(CollectionUtils.isEmpty(serviceNames)){
			return;
		}
		for(String serviceName : serviceNames){
			getLifecycleLogger().debug("#{}#, export gear service, serviceName: #{}#.", gearName, serviceName);
			box.innerExportService(serviceName);
		}
		getLifecycleLogger().info("#{}#, export gear services done.", gearName);
	}
	
	@Override
	protected void stopInternal() throws LOException{
		getLifecycleLogger().info("#{}#, stopping gear.", getName());
		try{
            getLifecycleLogger().info("#{}#, reject gear incoming request.", getName());
            // New incoming requests are rejected before services are withdrawn; destroyInternal
            // lifts this rejection again.
            BoxExecutorServiceFactory.rejectGear(this, true);
			
            // unexportGearServices
            getLifecycleLogger().info("#{}#, unexportGearServices.", getName());
            // Must run before unregisterByGear, because it reads this gear's service names from
            // LOSMetadataCenter.
            unexportGearServices();
            
            // unregister LOS and LOClient
            getLifecycleLogger().info("#{}#, unregister LOS.", getName());
            LOSMetadataCenter.unregisterByGear(getName());
            getLifecycleLogger().info("#{}#, unregister LOSClient.", getName());
            LOSClientRegisterCenter.unregisterByGear(getName());
            
            // Waits at most five rounds while handleRequest calls are still counted, sleeping the
            // configured timeout each round. For example, a 3000 ms timeout gives at most 15 s
            // before teardown continues anyway. Without config attrs, the rounds pass without any
            // sleep.
            for(int i = 0; i < 5; i ++){
				if(inGearRequestCount.get() == 0){
					break;
				}
				if(inGearRequestCount.get() > 0){
					if(gearConfigAttrs == null){
						// iteration directly
						continue;
					}
					long timeoutWaitingServiceFinish = gearConfigAttrs.getTimeoutWaitingServiceFinish();
					// The seconds figure uses integer division, so a 1500 ms timeout is logged as
					// 1 second, although the sleep below is the full 1500 ms.
					getLifecycleLogger().warn("#{}#, gear has processing request, wait {} seconds, iteration {}.", getName(), timeoutWaitingServiceFinish / 1000, String.valueOf(i));
					Thread.sleep(timeoutWaitingServiceFinish);
				}
			}
			
			// The lists are cleared rather than replaced, so the next start fills the same list
			// objects again. The null checks cover lists that destroyInternal has already set to
			// null.
			gearMessageSource = null;
			if(inboundServiceFilters != null){
				inboundServiceFilters.clear();
			}
			if(outboundServiceFilters != null){
				outboundServiceFilters.clear();
			}
			if(inboundServiceInterceptors != null){
				inboundServiceInterceptors.clear();
			}
			if(outboundServiceInterceptors != null){
				outboundServiceInterceptors.clear();
			}
			if(serviceExceptionHandlers != null){
				serviceExceptionHandlers.clear();
			}
			if(invokeServiceExceptionHandlers != null){
				invokeServiceExceptionHandlers.clear();
			}
			if(httpInboundServiceFilters != null){
				httpInboundServiceFilters.clear();
			}
			if(httpOutboundServiceFilter != null){
				httpOutboundServiceFilter.clear();
			}
			// the next start schedules the cleaner again
			if(tempDirCleanerFuture != null){
				tempDirCleanerFuture.cancel(false);
			}
			
			getLifecycleLogger().info("#{}#, close spring context.", getName());
			// Close failures are logged, not thrown, so log4j2 is still stopped afterwards. An
			// IllegalStateException is logged as a warning and anything else as an error.
			if(gearSpringContext != null){
				try {
					gearSpringContext.close();
				} catch(IllegalStateException ise) {
					getLifecycleLogger().warn("#{}#, close spring context exception, illegal state.", getName(), ise);
				} catch(Exception e) {
					getLifecycleLogger().error("#{}#, close spring context exception, gear may not unload.", getName(), e);
				}
			}
			
			// unlaunch log4j2
			if(gearConfigAttrs != null && gearConfigAttrs.isLog4j2Enable()) {
				getLifecycleLogger().info("#{}#, stop log4j2.", getName());
				stopLog4j2();
			}
			
		}catch(Exception e){
			// Any exception, including an LOException from stopLog4j2, is wrapped, and
			// gearStartTime then keeps its start value because the reset below is skipped.
			throw new LOException("Gear.stopInternal exception", e);
		}
		
		gearStartTime = -1;
		
		getLifecycleLogger().info("#{}#, gear stopped.", getName());
	}
	
	/**
	 * Unlike exportGearServices, a failure for one service is logged and the loop moves on, so the
	 * remaining services are still unexported.
	 */
	private void unexportGearServices(){
		String gearName = getName();
		getLifecycleLogger().info("#{}#, unexport gear services.", gearName);
		List<String> serviceNames = LOSMetadataCenter.getServiceNames(gearName);
		if(CollectionUtils.isEmpty(serviceNames)){
			return;
		}
		for(String serviceName : serviceNames){
			try{
				getLifecycleLogger().debug("#{}#, unexport gear service, serviceName: #{}#.", gearName, serviceName);
				box.innerUnexportService(serviceName);
			}catch(Exception e){
				getLifecycleLogger().error("#{}#, unexport gear service exception, serviceName: {}.", gearName, serviceName, e);
			}
		}
		getLifecycleLogger().info("#{}#, unexport gear services done.", gearName);
	}
	
	@Override
	protected void destroyInternal() throws LOException{
		getLifecycleLogger().info("#{}#, destroying gear.", getName());
		
		// destroy gear related
		inboundServiceFilters = null;
		outboundServiceFilters = null;
		inboundServiceInterceptors = null;
		outboundServiceInterceptors = null;
		serviceExceptionHandlers = null;
		invokeServiceExceptionHandlers = null;
		gearMessageSource = null;
		gearSpringContext = null;
		
		// close classloader and unregister DomainCombiner
		try{
			if(gearClassLoader != null){
				getLifecycleLogger().info("#{}#, close gear classLoader.", getName());
				// The loader is closed before it is unregistered. If close throws IOException, the
				// unregister call is skipped and only an info line is logged.
				gearClassLoader.close();
				getLifecycleLogger().info("#{}#, DomainCombinerRegistry.unregister, classloader: #{}#.", getName(), gearClassLoader.getName());
				DomainCombinerRegistry.unregister(gearClassLoader);
			}
		}catch(IOException e){
			getLifecycleLogger().info("#{}#, destroying gear, close gear classloader exception.", getName());
		}
		
		// clear BeanMetaDataRegistCenter cache
		getLifecycleLogger().info("#{}#, clear BeanMetaDataRegistCenter cache.", getName());
		// clearByClassLoader and preventLeakOnDestroy both need the loader reference, so they run
		// before gearClassLoader is set to null below.
		BeanMetaDataRegistCenter.clearByClassLoader(gearClassLoader);
		
		
		// cancel rejecting gear incoming request
		getLifecycleLogger().info("#{}#, cancel rejecting gear incoming request.", getName());
		// Undoes the rejection set in stopInternal, leaving no reject state for this gear in the
		// factory.
		BoxExecutorServiceFactory.rejectGear(this, false);
		
		// prevent leak on destroy
		preventLeakOnDestroy();
		
        // Dropped before lastRecycling, so any GC that lastRecycling requests runs after this
        // loader reference is gone.
        gearClassLoader = null;
        
        // last recycling
        lastRecycling();
        
		getLifecycleLogger().info("#{}#, gear destroyed.", getName());
	}
	
	private void lastRecycling(){
		getLifecycleLogger().info("#{}#, lastRecycling.", getName());
		// system gc
		trySystemGc();
		
		// finalize
		tryFinalize();
	}
	
	/**
	 * GC is off unless the config attrs exist and enable it. With systemGcTimes 3 and a 500 ms
	 * interval, gc is called at iterations 0, 1 and 2, with a sleep only after 0 and 1, because
	 * systemGcTimes - i > 1 is false on the last round: 1000 ms of sleep in total. A count of zero
	 * or less makes no calls.
	 */
	private void trySystemGc(){
		boolean systemGcOnDestroy = false;
		if(gearConfigAttrs != null){
			systemGcOnDestroy = gearConfigAttrs.isSystemGcOnDestroy();
		}
		if(systemGcOnDestroy){
			getLifecycleLogger().info("#{}#, '{}' is true, try calling System.gc() on destroy.", getName(), GearConfigAttrs.KEY_SYSTEM_GC_ON_DESTROY);
			
			// try System Gc with times
			int systemGcTimes = gearConfigAttrs.getSystemGcTimes();
			int systemGcIntervalInMillis = gearConfigAttrs.getSystemGcIntervalInMillis();
			for(int i=0; i<systemGcTimes; i++){
				getLifecycleLogger().info("#{}#, calling System.gc(), iteration: {}", getName(), String.valueOf(i));
				CleanUpUtils.gc(getName(), 1);
				
				if(systemGcTimes - i > 1){
					// sleep millis before next System.gc() call
					getLifecycleLogger().info("#{}#, sleep {} millis before next System.gc() iteration.", getName(), String.valueOf(systemGcIntervalInMillis));
					CommonUtils.sleepQuietly(systemGcIntervalInMillis);
				}
			}
			
		}else{
			getLifecycleLogger().info("#{}#, '{}' is false, ignore calling System.gc() on destroy.", getName(), GearConfigAttrs.KEY_SYSTEM_GC_ON_DESTROY);
		}
	}
	
	/**
	 * Off when the config attrs are missing, as in trySystemGc; it runs after the GC calls in
	 * lastRecycling.
	 */
	private void tryFinalize(){
		boolean runFinalizationOnDestroy = false;
		if(gearConfigAttrs != null){
			runFinalizationOnDestroy = gearConfigAttrs.isRunFinalizationOnDestroy();
		}
		if(runFinalizationOnDestroy){
			getLifecycleLogger().info("#{}#, '{}' is true, try calling Runtime.runFinalization() on destroy.", getName(), GearConfigAttrs.KEY_RUN_FINALIZATION_ON_DESTROY);
			CleanUpUtils.runFinalization(getName());
		}else{
			getLifecycleLogger().info("#{}#, '{}' is false, ignore calling Runtime.runFinalization() on destroy.", getName(), GearConfigAttrs.KEY_RUN_FINALIZATION_ON_DESTROY);
		}
	}
	
	@Override
	public ServiceResponse handleRequest(ServiceRequest request){
		try{
			// The counter is raised before any check and lowered in the outer finally, so every
			// return path and every exception leaves it balanced.
			inGearRequestCount.incrementAndGet();
			
			Locale locale = request.getLocale();
			ServiceResponse serviceResponse = new ServiceResponse();
			String serviceName = request.getServiceName();
			LOSMetadata losMetadata = LOSMetadataCenter.getLOSMetadata(serviceName);
			if(losMetadata == null){
				logger.error("LOS #{}# metadata can not be found.", serviceName);
				// Error responses are built from the gear message source and the request locale,
				// with the service name as a message argument.
				serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_EXIST.getValue(), gearMessageSource, locale, serviceName);
				return serviceResponse;
			}
			
			Properties losConfig = losMetadata.getLosConfig();
			// LOS_canBeAccess
			boolean canBeAccess = (Boolean)losConfig.get(LOS.CAN_BE_ACCESS);
			if(canBeAccess == false){
				logger.error("LOS #{}# in gear #{}# can not be access.", serviceName, getName());
				serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_BE_ACCESS.getValue(), gearMessageSource, locale, "Service", serviceName);
				return serviceResponse;
			}
			// LOS_canBeInvokeByJMX
			boolean canBeInvokeByJMX = (Boolean)losConfig.get(LOS.CAN_BE_INVOKE_BY_JMX);
			if(canBeInvokeByJMX == false && request.isInvokeByJMX()){
				logger.error("LOS #{}# in gear #{}# can not be access by JMX.", serviceName, getName());
				serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_BE_ACCESS_BY_JMX.getValue(), gearMessageSource, locale, "Service", serviceName);
				return serviceResponse;
			}
			
			// The chain works on the service metadata, whose filter and handler lists
			// resolveLosFilters merged during start.
			DefaultServiceFilterChain defaultChain = new DefaultServiceFilterChain(losMetadata, gearMessageSource);
			
			// override thread context classloader
			ClassLoader oldContextClassLoader = Thread.currentThread().getContextClassLoader();
			ServiceResponse response = null;
			try{
				oldContextClassLoader = CommonUtils.overrideThreadContextClassLoader(gearClassLoader);
				
				// invoke service
				response = defaultChain.doFilter(request);
				
			}finally{
				if(oldContextClassLoader != null){
					// restore thread context classloader
					CommonUtils.overrideThreadContextClassLoader(oldContextClassLoader);
				}
			}
			
			// drop failCause from the response when the gear config asks for it
			if(response != null && response.getFailCause() != null){
				boolean clearServiceResponseFailCause = gearConfigAttrs.isClearServiceResponseFailCause();
				if(clearServiceResponseFailCause){
					response.setFailCause(null);
				}
			}
			
			// May be null if the filter chain returned null; the fail-cause step above skips null
			// responses.
			return response;
			
		}finally{
			inGearRequestCount.decrementAndGet();
		}
	}
	
	/**
	 * Only services of this gear that have metadata are resolved; a null or empty name list means
	 * nothing to do.
	 */
	private void resolveLosFilters(){
		String gearName = getName();
		List<String> serviceNames = LOSMetadataCenter.getServiceNames(gearName);
		if(serviceNames == null || serviceNames.size() <= 0){
			return;
		}
		
		LOSMetadata losMetadata;
		for(String serviceName : serviceNames) {
			losMetadata = LOSMetadataCenter.getLOSMetadata(serviceName);
			if(losMetadata != null){
				resolveLosFilters(losMetadata);
			}
		}
	}
	
	/**
	 * A service without LOSFilters defaults to MERGE. Any other mode value leaves its lists as
	 * they are.
	 */
	private void resolveLosFilters(LOSMetadata losMetadata){
		LOSFilters losFilters = losMetadata.getLosFilters();
		FilterMergeMode mergeMode = FilterMergeMode.MERGE;
		if(losFilters != null){
			mergeMode = losFilters.mergeMode();
		}
		
		switch(mergeMode){
			case OVERRIDE:
				// only use los filters
				forOverride(losMetadata);
				break;
			case MERGE:
				// merge gear filters with los filters, then remove excluded ones
				forMerge(losMetadata);
				break;
			default:
				break;
		}
	}
	
	/**
	 * For each of the five list kinds, the result is whatever the metadata list already holds,
	 * then the gear-wide entries, then the service's custom entries, minus the excluded ones,
	 * sorted. For example, gear-wide [A, B], custom [C] and exclude [B] give [A, C] before
	 * sorting. removeAll drops every equal occurrence, and Collections.sort is stable, so entries
	 * of equal order keep this insertion order.
	 */
	private void forMerge(LOSMetadata losMetadata){
		List<InboundServiceFilter> inboundFilters = losMetadata.getInboundServiceFilters();
		List<OutboundServiceFilter> outboundFilters = losMetadata.getOutboundServiceFilters();
		List<ServiceExceptionHandler> exceptionHandlers = losMetadata.getExceptionHandlers();
		List<HttpInboundServiceFilter> httpInboundFilters = losMetadata.getHttpInboundServiceFilters();
		List<HttpOutboundServiceFilter> httpOutboundFilters = losMetadata.getHttpOutboundServiceFilters();
		
		inboundFilters.addAll(inboundServiceFilters);
		inboundFilters.addAll(losMetadata.getCustomInboundServiceFilters());
		inboundFilters.removeAll(losMetadata.getExcludeInboundServiceFilters());
		Collections.sort(inboundFilters, order);
		
		outboundFilters.addAll(outboundServiceFilters);
		outboundFilters.addAll(losMetadata.getCustomOutboundServiceFilters());
		outboundFilters.removeAll(losMetadata.getExcludeOutboundServiceFilters());
		Collections.sort(outboundFilters, orderReversed);
		
		exceptionHandlers.addAll(serviceExceptionHandlers);
		exceptionHandlers.addAll(losMetadata.getCustomExceptionHandlers());
		exceptionHandlers.removeAll(losMetadata.getExcludeExceptionHandlers());
		Collections.sort(exceptionHandlers, order);
		
		httpInboundFilters.addAll(httpInboundServiceFilters);
		httpInboundFilters.addAll(losMetadata.getCustomHttpInboundServiceFilters());
		httpInboundFilters.removeAll(losMetadata.getExcludeHttpInboundServiceFilters());
		Collections.sort(httpInboundFilters, order);
		
		httpOutboundFilters.addAll(httpOutboundServiceFilter);
		httpOutboundFilters.addAll(losMetadata.getCustomHttpOutboundServiceFilters());
		httpOutboundFilters.removeAll(losMetadata.getExcludeHttpOutboundServiceFilters());
		Collections.sort(httpOutboundFilters, orderReversed);
	}
	
	/**
	 * The gear-wide lists and the exclude lists are ignored; only the service's custom entries are
	 * appended and sorted, with the same comparators used in forMerge.
	 */
	private void forOverride(LOSMetadata losMetadata){
		List<InboundServiceFilter> inboundFilters = losMetadata.getInboundServiceFilters();
		List<OutboundServiceFilter> outboundFilters = losMetadata.getOutboundServiceFilters();
		List<ServiceExceptionHandler> exceptionHandlers = losMetadata.getExceptionHandlers();
		List<HttpInboundServiceFilter> httpInboundFilters = losMetadata.getHttpInboundServiceFilters();
		List<HttpOutboundServiceFilter> httpOutboundFilters = losMetadata.getHttpOutboundServiceFilters();
		
		inboundFilters.addAll(losMetadata.getCustomInboundServiceFilters());
		Collections.sort(inboundFilters, order);
		
		outboundFilters.addAll(losMetadata.getCustomOutboundServiceFilters());
		Collections.sort(outboundFilters, orderReversed);
		
		exceptionHandlers.addAll(losMetadata.getCustomExceptionHandlers());
		Collections.sort(exceptionHandlers, order);
		
		httpInboundFilters.addAll(losMetadata.getCustomHttpInboundServiceFilters());
		Collections.sort(httpInboundFilters, order);
		
		httpOutboundFilters.addAll(losMetadata.getCustomHttpOutboundServiceFilters());
		Collections.sort(httpOutboundFilters, orderReversed);
	}
	
	public Directory getGearDirectory(){
		return gearDirectory;
	}
	
	public GearClassLoader getGearClassLoader(){
		return gearClassLoader;
	}
	
	/**
	 * Exposed as the wider LOSpringContext type; null before the first start and after destroy.
	 */
	public LOSpringContext getGearSpringContext(){
		return gearSpringContext;
	}
	
	public MessageSource getGearMessageSource(){
		return gearMessageSource;
	}
	
	/**
	 * Replaces the source used for error responses in handleRequest. startInternal overwrites it
	 * with the Spring bean, and stopInternal sets it to null.
	 */
	public void setGearMessageSource(MessageSource gearMessageSource){
		this.gearMessageSource = gearMessageSource;
	}
	
	/**
	 * Returns the live list, not a copy. It is empty before start and after stop, and null after
	 * destroy.
	 */
	public List<InboundServiceFilter> getInboundServiceFilters(){
		return inboundServiceFilters;
	}
	
	public List<OutboundServiceFilter> getOutboundServiceFilters(){
		return outboundServiceFilters;
	}
	
	public List<InboundServiceInterceptor> getInboundServiceInterceptors(){
		return inboundServiceInterceptors;
	}
	
	public List<OutboundServiceInterceptor> getOutboundServiceInterceptors(){
		return outboundServiceInterceptors;
	}
	
	public List<ServiceExceptionHandler> getServiceExceptionHandlers(){
		return serviceExceptionHandlers;
	}
	
	public List<InvokeServiceExceptionHandler> getInvokeServiceExceptionHandlers(){
		return invokeServiceExceptionHandlers;
	}
}
