/*
 * Runs one box, a container that hosts named gears and serves their requests. initInternal sets up
 * the home directory, a bootstrap log4j2 setup read from the classpath, the resource manager and
 * the panel. startInternal then reads the box properties and builds, in order, executors, a box
 * Spring context, server protocols, service clients and scheduled tasks, and hands each gear's
 * start to the inner pool. handleRequest passes each call through the access flags in
 * BoxRuntimeResourceController before it reaches the gear. Gear lifecycle events come back through
 * onLifecycleEvent, where they keep a started-gear count and the gearsDestroyed flag under
 * boxInnerLock. stopInternal waits on that flag before it stops the clients, protocols and Spring.
 * Later phases use fields set by earlier ones, so init, start, stop and destroy must run in that
 * order.
 */
package cn.talreren.box;

import cn.talreren.common.CommonConstants;
import cn.talreren.common.CommonLog4j2Configurer;
import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.Directory;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.Lifecycle;
import cn.talreren.common.LifecycleBase;
import cn.talreren.common.LifecycleEvent;
import cn.talreren.common.LifecycleListener;
import cn.talreren.common.LifecycleState;
import cn.talreren.common.Log4j2Configurer;
import cn.talreren.common.ResponseCode;
import cn.talreren.common.SysoutUtil;
import cn.talreren.common.TempDirCleaner;
import cn.talreren.common.beanutils.BeanMetaDataRegistCenter;
import cn.talreren.common.util.CommonUtils;
import cn.talreren.common.util.DateUtil;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.common.util.LONetUtil;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.dependency.manager.DependencyManagerFactory;
import cn.talreren.exception.DateFormatException;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSExportException;
import cn.talreren.exception.LifecycleException;
import cn.talreren.gear.Gear;
import cn.talreren.panel.PanelFactory;
import cn.talreren.panel.PanelURL;
import cn.talreren.panel.listener.PanelChangeListener;
import cn.talreren.protocol.Protocol;
import cn.talreren.protocol.ProtocolClientRegistry;
import cn.talreren.protocol.dubbo.DubboLOSExporter;
import cn.talreren.protocol.dubbo.DubboProtocol;
import cn.talreren.protocol.dubbo.DubboServiceClient;
import cn.talreren.protocol.dubbo.FacadeDubboService;
import cn.talreren.protocol.http.HttpServiceClient;
import cn.talreren.protocol.http.JettyProtocol;
import cn.talreren.protocol.local.LocalServiceClient;
import cn.talreren.protocol.mq.FacadeMqService;
import cn.talreren.protocol.mq.MqLOSExporter;
import cn.talreren.protocol.mq.MqProtocol;
import cn.talreren.protocol.mq.MqServiceClient;
import cn.talreren.protocol.tcp.TcpProtocol;
import cn.talreren.resource.StaticResourceManagerUtil;
import cn.talreren.service.LOS;
import cn.talreren.service.LOSExporter;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.ServiceClient;
import cn.talreren.service.ServiceHandler;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.NOPLogger;
import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

public class BoxBase extends LifecycleBase implements ServiceHandler, LifecycleListener, PanelChangeListener {

	/**
	 * Stays null until startInitLog4j2 assigns it. handleRequest and the monitoring methods call
	 * it without a null check, so they need init to have run.
	 */
	private Logger logger = null;
	/**
	 * Reached only through getLifecycleLogger, which hides the null value before log4j2 is
	 * configured.
	 */
	private Logger lifecycleLogger = null;

	/**
	 * Bean name of the MessageSource in the box Spring context. Its messages fill every error
	 * response that handleRequest builds.
	 */
	private static final String _BOX_MESSAGE_SOURCE = "_box_message_source";

	/**
	 * Guards the gear-list reload, the handling of gear events and the stop-time wait. It is
	 * reentrant because the after_destroy branch holds it and then calls unregisterGearOnStop,
	 * which locks it again.
	 */
	private final Lock boxInnerLock = new ReentrantLock();
	private final Condition gearsDestroyedCondition = boxInnerLock.newCondition();
	/**
	 * Becomes true when the gear registry empties during a stop, or at once when a stop finds no
	 * gears. startInternal sets it back to false so that the next stop waits again.
	 */
	private boolean gearsDestroyed = false;

	private String name;
	private String boxHome;
	/**
	 * Set only when startInternal finishes without error and set to -1 by stopInternal. It stays 0
	 * before the first start.
	 */
	private long boxStartTime;

	/**
	 * Built fresh on every start. It is null until the first start, and stop, destroy and the
	 * event handlers all read it.
	 */
	private BoxConfigAttrs boxConfigAttrs;

	private BoxSpringContext boxSpringContext;
	private MessageSource boxMessageSource;

	private Log4j2Configurer log4j2Configurer;
	private PanelURL log4j2Url;

	private Directory boxDirectory;
	/**
	 * Server-side protocol lifecycles keyed by Protocol enum name. stopIfNoGear and
	 * destroyInternal iterate it, and destroyInternal clears it and sets it to null.
	 */
	private Map<String, Lifecycle> protocols = new HashMap<String, Lifecycle>();
	/**
	 * Only DUBBO and MQ get an exporter. HTTP dispatches straight into handleRequest, so
	 * exportByProtocol finds nothing for it and skips it.
	 */
	private Map<Protocol, LOSExporter> protocol2Exporter = new HashMap<Protocol, LOSExporter>();

	/**
	 * Non-null only while the TCP health check runs. It is created once all gears have started and
	 * set back to null when it stops.
	 */
	private TcpProtocol healthCheckService;
	
	/**
	 * The inner pool runs gear starts, gear stops and the scheduled tasks. The async_call pool is
	 * handed to every service client for asynchronous calls.
	 */
	private BoxExecutorService boxInnerExecutorService;
	private BoxExecutorService asyncCallExecutorService;

	public void setName(String name) {
		this.name = name;
	}

	public void setBoxHome(String boxHome) {
		this.boxHome = boxHome;
	}

	protected long getBoxStartTime() {
		return boxStartTime;
	}

	@Override
	public String getName() {
		return name;
	}

	public Directory getBoxDirectory() {
		return boxDirectory;
	}

	@Override
	protected Logger getLifecycleLogger() {
		if (lifecycleLogger == null) {
			return NOPLogger.NOP_LOGGER;
		}
		return lifecycleLogger;
	}

	protected BoxConfigAttrs getBoxConfigAttrs() {
		return boxConfigAttrs;
	}

	// ------------------------------------------------------------- 生命周期方法

	@Override
	protected void initInternal() throws LOException {
		// The box directory must come first, because the log bootstrap needs its config directory.
		// Every later component gets the same canonical config path. LOExceptions pass through
		// unchanged and any other exception is wrapped.
		try {
			boxDirectory = new BoxDirectory(new File(boxHome), false);
			String boxCfgPath = boxDirectory.getConfigDirectory().getCanonicalPath();

			startInitLog4j2();

			getLifecycleLogger().info("Initing box #{}#.", name);

			// The fastjson whitelist is optional: a failure here only logs a warning and init goes
			// on.
			try {
				//将lo的白名单加入到fastjson的autotype白名单，所以lo传递的bean支持autotype。
				LOJsonUtil.addFastjsonAutotypeWhiteList();
			} catch (Throwable t) {
				//容错处理，失败时仅记录警告。
				getLifecycleLogger().warn("addFastjsonAutotypeWhiteList failed.", t);
			}
			
			getLifecycleLogger().info("Initing ResourceManager.");
			Properties props = new Properties();
			props.setProperty("resource_config_path", boxCfgPath);
			StaticResourceManagerUtil.initResourceManager(props);

			getLifecycleLogger().info("Initing Panel.");
			// The panel starts during init so that it is running when startInternal reads config
			// and registers the log4j2 change listener.
			PanelFactory.setConfigFilePath(boxCfgPath);
			PanelFactory.getPanel().start();

			getLifecycleLogger().info("Initing DependencyManager.");
			// Only the config path is set here. The dependency manager itself starts late in
			// startInternal.
			DependencyManagerFactory.setConfigFilePath(boxCfgPath);
		} catch (LOException e) {
			throw e;
		} catch (Exception e) {
			throw new LOException("Box.initInternal exception", e);
		}
		getLifecycleLogger().info("Box #{}# inited.", name);
	}

	/**
	 * Builds the key "<BOX group>/<name>.properties" and passes this box along with it, so later
	 * edits to the same key arrive at onContentChanged. stopInternal removes the listener with the
	 * same key. The text is parsed into Properties together with the JVM system properties.
	 */
	private Properties getBoxConfig() throws IOException, LOException {

		String configKey = ConfigGroup.BOX.getValue() + "/" + getName() + ".properties";
		getLifecycleLogger().info("Box config key: #{}#.", configKey);

		String configValue = ConfigHelper.getConfigValue(configKey, this);

		Properties sysProperties = System.getProperties();

		return PropertiesUtil.toProperties(configValue, sysProperties);
	}

	// box的配置属性变化时，在线更新gear列表。
	// ------------------------------------------------------- 实现 PanelChangeListener 接口
	@Override
	public void onContentChanged(String content) {
		// Handles only changes to the gear list. Every other property in the new content is parsed
		// but not applied, because only setGearList is copied into the current attrs. For example,
		// going from [a, b] to [b, c] starts c and then stops a.
		try {
			// Taking the lock keeps the gear-list update apart from onGearEvent, which reads the
			// list size while counting started gears.
			boxInnerLock.lock();

			Properties sysProperties = System.getProperties();
			Properties properties = PropertiesUtil.toProperties(content, sysProperties);
			BoxConfigAttrs newBoxConfigAttrs = new BoxConfigAttrs(name, boxHome, properties);

			// ----------------------------以下为 BOX 的配置变更处理，主要是对 gearList 进行处理
			List<String> gearList = getBoxConfigAttrs().getGearList();
			List<String> newGearList = newBoxConfigAttrs.getGearList();

			if (CommonUtils.contentEquals(gearList, newGearList)) {

				getLifecycleLogger().info("On box properties changed, gear list keep the same.");
			} else {

				getLifecycleLogger().info("On box properties changed, gear list changed. Old list: #{}#, new list: #{}#.",
						gearList, newGearList);

				// The list is updated before the new gears start, so their after_start events are
				// compared with the new list size.
				getBoxConfigAttrs().setGearList(newGearList);

				// 重新注册监控，在 onGearListChanged 之前
				if (getBoxConfigAttrs().isEnableMonitor()) {
					try {
						BoxMonitor.register(this);
					} catch (Exception e) {
						getLifecycleLogger().error("BoxMonitor register exception. Box name: #{}#, new gear list: #{}#.",
								name, newGearList, e);
					}
				}

				onGearListChanged(gearList, newGearList);
			}
		} catch (LOException e) {
			getLifecycleLogger().error("onContentChanged exception. content: #{}#.", content, e);
		} finally {
			boxInnerLock.unlock();
		}
	}

	/**
	 * Runs on the caller's thread while the caller holds boxInnerLock, unlike the pooled starts in
	 * startInternal. Added gears start first and removed gears stop second. A lifecycle failure on
	 * one gear is logged and the loop goes on to the next name.
	 */
	private void onGearListChanged(List<String> gearList, List<String> newGearList) {

		for (String gearName : newGearList) {

			if (!gearList.contains(gearName)) {
				getLifecycleLogger().info("onGearListChanged, old gear list do not contain gear: #{}#, try start.",
						gearName);

				try {
					innerStartGear(gearName);
				} catch (LifecycleException e) {
					getLifecycleLogger().error("startGear exception. gearName: #{}#.", gearName, e);
				}
			}
		}

		for (String gearName : gearList) {

			if (!newGearList.contains(gearName)) {
				getLifecycleLogger().info("onGearListChanged, new gear list do not contain gear: #{}#, try stop.",
						gearName);

				try {
					innerStopGear(gearName);
				} catch (LifecycleException e) {
					getLifecycleLogger().error("stopGear exception. gearName: #{}#.", gearName, e);
				}
			}
		}
	}

	/**
	 * The order matters. Config comes first because every later step reads it. The executors come
	 * before the clients and gears that use them. The Spring context comes before the gears, which
	 * use its ApplicationContext as their parent. Gears are only submitted here, so boxStartTime
	 * is set while they may still be starting.
	 */
	@Override
	protected void startInternal() throws LOException {
		getLifecycleLogger().info("Starting box #{}#.", name);

		try {
			// 每次启动都重新读取box配置，并重新注册配置监听（stopInternal 中已取消）
			getLifecycleLogger().info("Initing boxConfig.");
			Properties properties = getBoxConfig();
			boxConfigAttrs = new BoxConfigAttrs(name, boxHome, properties);
			getLifecycleLogger().info("Box config attrs: #{}#.", getBoxConfigAttrs().toString());
			// 恢复上一次 stopInternal 设置的标志
			gearsDestroyed = false;
			// Box-level access opens here, before any gear is up. Requests for gears that are not
			// yet STARTED still get GEAR_NOT_AVAILABLE from handleRequest.
			BoxRuntimeResourceController.markBoxCanBeAccess(true);

			if (getBoxConfigAttrs().isEnableMonitor()) {
				try {
					BoxMonitor.register(this);
				} catch (Exception e) {
					getLifecycleLogger().error("BoxMonitor register exception. Box name: #{}#.", name, e);
				}
			}

			// Switches logging from the classpath bootstrap to the box's own config, now that the
			// box name and panel are available.
			startLog4j2();
			
			getLifecycleLogger().info("Starting BoxExecutorServiceFactory");
			// The factory is configured from the full box properties before either pool is looked
			// up, because both names are resolved through it.
			BoxExecutorServiceFactory.start(getBoxConfigAttrs().getProperties());
			boxInnerExecutorService = BoxExecutorServiceFactory.getInstance(
					BoxExecutorServiceFactory.ExecutorName.inner.getValue(), true);
			asyncCallExecutorService = BoxExecutorServiceFactory.getInstance(
					BoxExecutorServiceFactory.ExecutorName.async_call.getValue(), true);

			getLifecycleLogger().info("Starting box spring.");
			Map<Object, Object> attributes = new HashMap<Object, Object>();
			// The whole BoxConfigAttrs object is stored under "attributes", and then every
			// property is copied in as its own entry. Since putAll runs after the put, a box
			// property named "attributes" replaces the object.
			attributes.put("attributes", boxConfigAttrs);

			// 获取box级别的配置属性，这些属性会作为box级别的配置，存在于box spring的applicationContext中，
			// 供下层的gear spring中的bean引用。
			attributes.putAll(getBoxConfigAttrs().getProperties());

			getLifecycleLogger().info("Box spring attributes: #{}#.", attributes);

			// The box's own class loader is also passed to every Gear that innerStartGear creates.
			boxSpringContext = new BoxSpringContext(getName(), attributes, getClass().getClassLoader());
			boxSpringContext.refresh();

			getLifecycleLogger().info("Initing boxMessageSource.");
			// The bean must be defined under this exact name, or Spring's getBean throws and the
			// start fails as a wrapped LOException.
			boxMessageSource = boxSpringContext.getBean(_BOX_MESSAGE_SOURCE, MessageSource.class);

			List<String> enableProtocolList = getBoxConfigAttrs().getEnableProtocolList();

			// Protocols are enabled by matching enum names as strings, so list entries must equal
			// DUBBO, HTTP or MQ exactly.
			if (enableProtocolList.contains(Protocol.DUBBO.name())) {
				getLifecycleLogger().info("Starting dubbo.");
				DubboProtocol dubboProtocol = new DubboProtocol(getName());
				dubboProtocol.start();

				FacadeDubboService genericService = new FacadeDubboService(this);
				DubboLOSExporter losExporter = new DubboLOSExporter(genericService);

				protocols.put(Protocol.DUBBO.name(), dubboProtocol);
				protocol2Exporter.put(Protocol.DUBBO, losExporter);
			}

			if (enableProtocolList.contains(Protocol.HTTP.name())) {
				getLifecycleLogger().info("Starting jetty.");

				JettyProtocol jettyProtocol = new JettyProtocol(getName());
				jettyProtocol.start();

				// A ServletContext that was set from outside is kept. Jetty's own context is
				// published only when none exists, and stopIfNoGear later clears only Jetty's.
				if (ServletContextHolder.getServletContext() != null) {
					getLifecycleLogger().info("Using outter ServletContext.");
				} else {
					getLifecycleLogger().info("Using Jetty ServletContext.");
					ServletContextHolder.setServletContext(jettyProtocol.getServletContext());
				}
				
				jettyProtocol.getFacadeServlet().setServiceHandler(this);
				protocols.put(Protocol.HTTP.name(), jettyProtocol);
			}

			if (enableProtocolList.contains(Protocol.MQ.name())) {
				getLifecycleLogger().info("Starting mq.");
				MqProtocol mqProtocol = new MqProtocol(getName());
				mqProtocol.start();

				FacadeMqService facadeService = new FacadeMqService(this);
				// The MQ exporter runs on the MQ protocol's own executor, not on the box pools.
				MqLOSExporter losExporter = new MqLOSExporter(facadeService, mqProtocol.getExecutor());

				protocols.put(Protocol.MQ.name(), mqProtocol);
				protocol2Exporter.put(Protocol.MQ, losExporter);
			}

			
			getLifecycleLogger().info("Box protocols: #{}#.", protocols.keySet());
			getLifecycleLogger().info("Box exporters: #{}#.", protocol2Exporter.keySet());

			getLifecycleLogger().info("Starting service client.");
			startServiceClient();

			getLifecycleLogger().info("Starting scheduled task.");
			startScheduledTask();

			getLifecycleLogger().info("Starting dependency manager.");
			DependencyManagerFactory.getDependencyManager().start();

			// 在内部线程池中异步启动各gear，启动完成通过生命周期事件通知。
			getLifecycleLogger().info("Starting gears.");
			List<String> gearList = getBoxConfigAttrs().getGearList();
			// Each gear start is a separate task, so one slow or failing gear does not hold up the
			// others. Completion is reported by after_start events, not by this loop.
			for (final String gearName : gearList) {
				boxInnerExecutorService.submit(new Runnable() {
					@Override
					public void run() {
						try {
							innerStartGear(gearName);
						} catch (Exception e) {
							getLifecycleLogger().error("startGear exception, gearName: #{}#.", gearName, e);
						}
					}
				});
			}

		} catch (LOException e) {
			throw e;
		} catch (Exception e) {
			throw new LOException("Box.startInternal exception", e);
		}

		boxStartTime = System.currentTimeMillis();

		getLifecycleLogger().info("Box started: #{}#.", name);
	}

	/**
	 * The bootstrap config is read from the classpath before the box properties are known. A
	 * missing or unreadable resource is reported to stdout, and configure then receives an empty
	 * string. The loggers are fetched again afterwards so that getLifecycleLogger stops returning
	 * the no-op logger.
	 */
	private void startInitLog4j2() throws LOException {
		String classPathPrefix = "cn/talreren/box/";
		String defaultFileName = "_lo_box_init.log4j2.xml";
		String fullPath = classPathPrefix + defaultFileName;

		InputStream is = null;
		StringBuilder builder = new StringBuilder();
		try {
			is = getClass().getClassLoader().getResourceAsStream(fullPath);
			if (is != null) {

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, CommonConstants.DEFAULT_CHARSET));
				String line = reader.readLine();

				while (line != null) {
					// Lines are joined with no separator. XML still parses, because the line
					// breaks are not significant to it.
					builder.append(line);

					line = reader.readLine();
				}
			} else {
				String format = "can not load: '%s'.";
				String msg = String.format(format, fullPath);
				SysoutUtil.error(msg, getClass());
			}
		} catch (IOException e) {
			String format = "read exception: '%s'.";
			String msg = String.format(format, fullPath);
			SysoutUtil.error(msg, e, getClass());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					String format = "close exception: '%s' .";
					String msg = String.format(format, fullPath);
					SysoutUtil.error(msg, e, getClass());
				}
			}
		}

		String logConfigValue = builder.toString();

		String log4j2FileName = defaultFileName;

		// This configurer is kept in a field. startLog4j2 reconfigures it and stopLog4j2 shuts it
		// down, so it must exist before start.
		log4j2Configurer = new CommonLog4j2Configurer(getLifecycleLogger(), getBoxDirectory().getConfigDirectory(),
				log4j2FileName, getClass().getClassLoader());
		log4j2Configurer.configure(logConfigValue);

		logger = LoggerFactory.getLogger(getClass());
		lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

		getLifecycleLogger().info("=========================================================");
		getLifecycleLogger().info("=========================================================");
		getLifecycleLogger().info("=========================================================");
	}

	/**
	 * Second logging stage: loads "<BOX group>/<name>.log4j2.xml" through the panel into the same
	 * configurer. It registers the configurer as a panel listener so that later edits are applied,
	 * and it fetches the loggers again.
	 */
	private void startLog4j2() throws LOException {
		getLifecycleLogger().info("Start Box log4j2.");

		String log4j2FileName = getName() + ".log4j2.xml";
		String log4j2FilePath = ConfigGroup.BOX.getValue() + "/" + log4j2FileName;

		log4j2Url = new PanelURL(log4j2FilePath);

		String logConfigValue = ConfigHelper.getConfigValue(log4j2Url);

		log4j2Configurer.configure(logConfigValue);
		logger = LoggerFactory.getLogger(getClass());
		lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

		PanelFactory.getPanel().addConfigChangeListener(log4j2Url, log4j2Configurer);
	}

	/**
	 * Called from destroyInternal, which is why destroy reports its own progress through
	 * SysoutUtil afterwards. Both fields are set to null, so a second call skips the shutdown.
	 */
	private void stopLog4j2() throws LOException {
		getLifecycleLogger()
				.info("Box is destroying, will stop log4j2 and print the following logs into sysout.");

		getLifecycleLogger().info("=========================================================");
		getLifecycleLogger().info("=========================================================");
		getLifecycleLogger().info("=========================================================");

		if (log4j2Configurer != null) {
			log4j2Configurer.shutdown();

			// 关闭log4j2后，取消配置监听。
			PanelFactory.getPanel().removeConfigChangeListener(log4j2Url, log4j2Configurer.getName());

			log4j2Url = null;
			log4j2Configurer = null;
		}
	}

	/**
	 * Each enabled client is created, given the async_call pool, started and then registered.
	 * stopIfNoGear and destroyInternal reach the clients only through ProtocolClientRegistry, so
	 * registration is what makes them stop. The LOCAL client is the only one built without the box
	 * name.
	 */
	private void startServiceClient() throws LifecycleException {
		List<String> enableClientList = getBoxConfigAttrs().getEnableClientList();

		if (enableClientList.contains(Protocol.DUBBO.name())) {
			getLifecycleLogger().info("Starting dubbo service client.");

			DubboServiceClient dubboServiceClient = new DubboServiceClient(getName());
			dubboServiceClient.setAsyncExcutor(asyncCallExecutorService);
			dubboServiceClient.start();
			ProtocolClientRegistry.register(dubboServiceClient);
		}

		if (enableClientList.contains(Protocol.HTTP.name())) {
			getLifecycleLogger().info("Starting http service client.");

			HttpServiceClient httpServiceClient = new HttpServiceClient(getName());
			httpServiceClient.setAsyncExcutor(asyncCallExecutorService);
			httpServiceClient.start();
			ProtocolClientRegistry.register(httpServiceClient);
		}

		if (enableClientList.contains(Protocol.LOCAL.name())) {
			getLifecycleLogger().info("Starting local service client.");

			LocalServiceClient localServiceClient = new LocalServiceClient();
			localServiceClient.setAsyncExcutor(asyncCallExecutorService);
			localServiceClient.start();
			ProtocolClientRegistry.register(localServiceClient);
		}

		if (enableClientList.contains(Protocol.MQ.name())) {
			getLifecycleLogger().info("Starting mq service client.");

			MqServiceClient mqServiceClient = new MqServiceClient(getName());
			mqServiceClient.setAsyncExcutor(asyncCallExecutorService);
			mqServiceClient.start();
			ProtocolClientRegistry.register(mqServiceClient);
		}
	}

	/**
	 * Both tasks use a fixed delay measured after each run ends. TempDirCleaner first runs after 1
	 * hour and then every 4 hours. With detailReportDelayInMins set to 30, the reporter runs at
	 * about 10, 40 and 70 minutes, plus the time each run takes.
	 */
	private void startScheduledTask() {

		// 定时删除临时目录内的文件
		getLifecycleLogger().info("Scheduling TempDirCleaner.");
		boxInnerExecutorService.scheduleWithFixedDelay(new TempDirCleaner(boxDirectory.getTempDirectory(),
				getBoxConfigAttrs().getTempFilesKeepMaxHours()),1, 4, TimeUnit.HOURS);

		// 定时上报box的详细信息
		if (getBoxConfigAttrs().isEnableMonitor()) {
			getLifecycleLogger().info("Scheduling BoxDetailReporter.");
			boxInnerExecutorService.scheduleWithFixedDelay(new BoxDetailReporter(this),
					10, getBoxConfigAttrs().getDetailReportDelayInMins(), TimeUnit.MINUTES);
		}
	}

	/**
	 * The null check makes repeated calls start only one TCP listener. Any failure is logged and
	 * swallowed, so the caller, onAllGearsStarted, always goes on.
	 */
	protected void innerStartHealthCheckService() {
		try {
			getLifecycleLogger().info("innerStartHealthCheckService start.");

			if (healthCheckService != null) {
				getLifecycleLogger()
						.info("healthCheckService is not null, may had already started.");
			} else {

				healthCheckService = new TcpProtocol(getBoxConfigAttrs().getTcpHealthCheckPort());
				
				healthCheckService.start();
			}

			getLifecycleLogger().info("innerStartHealthCheckService end.");
		} catch (Exception e) {
			getLifecycleLogger().error("innerStartHealthCheckService exception.", e);
		}
	}

	/**
	 * Setting the field back to null lets a later start create a new listener.
	 */
	protected void innerStopHealthCheckService() {
		try {
			getLifecycleLogger().info("innerStopHealthCheckService start.");

			if (healthCheckService != null) {
				healthCheckService.stop();
				healthCheckService = null;
			} else {
				getLifecycleLogger()
						.info("innerStopHealthCheckService, healthCheckService is null.");
			}

			getLifecycleLogger().info("innerStopHealthCheckService end.");
		} catch (Exception e) {
			getLifecycleLogger().error("innerStopHealthCheckService exception.", e);
		}
	}

	/**
	 * A gear already in GearRegistry is reused. Otherwise one is created with home
	 * "<boxHome>/gears/<name>" and the box Spring context as parent, so the box must have started.
	 * A blank name throws IllegalArgumentException.
	 */
	protected void innerStartGear(String gearName) throws LifecycleException {
		getLifecycleLogger().info("innerStartGear start, gearName: #{}#.", gearName);

		if (!StringUtils.hasText(gearName)) {
			throw new IllegalArgumentException("gearName has no text.");
		}

		getLifecycleLogger().info("Box starting Gear, gearName: #{}#.", gearName);

		Gear gear = GearRegistry.getGearByName(gearName);

		if (gear == null) {
			getLifecycleLogger().info("Box starting Gear, gear not existed, create it, gearName: #{}#.",
					gearName);

			String gearHome = boxHome + CommonConstants.SEPERATOR_FILE_PATH
					+ "gears" + CommonConstants.SEPERATOR_FILE_PATH + gearName;

			gear = new Gear(gearName, gearHome, this, getClass().getClassLoader(),
					boxSpringContext.getApplicationContext());

			GearRegistry.registerGear(gearName, gear);
			// The listener is attached before start so that this gear's after_start event reaches
			// onGearEvent and is counted.
			gear.addLifecycleListener(this);
		}

		getLifecycleLogger().info("Box call gear 'start' method, gearName: #{}#.", gearName);
		gear.start();

		getLifecycleLogger().info("innerStartGear end, gearName: #{}#.", gearName);
	}

	@Override
	protected void stopInternal() throws LOException {
		getLifecycleLogger().info("Stopping box #{}#.", name);

		try {

			getLifecycleLogger().info("BoxExecutorServiceFactory reject box incoming request.");
			BoxExecutorServiceFactory.rejectBox();
			
			String configKey = ConfigGroup.BOX.getValue() + "/" + getName() + ".properties";

			ConfigHelper.removeListener(configKey, this);

			getLifecycleLogger().info("Stopping health check service.");
			innerStopHealthCheckService();
			
			getLifecycleLogger().info("Stopping box accept request.");
			// 第一步：设置无法接收外来请求的标志
			BoxRuntimeResourceController.markBoxCanBeAccess(false);

			// 第二步：根据外来请求计数器的值，判断是否有处理中的请求，如有，等待
			if (BoxRuntimeResourceController.getInBoxRequestCount() > 0) {
				getLifecycleLogger().info("Has processing request, wait #{}# seconds.",getBoxConfigAttrs().getTimeoutWaitingGearsStopped() / 1000);

				// Sleeps once for the whole configured timeout in milliseconds; it does not poll
				// the counter. For example, 30000 logs "30" seconds and blocks for 30 s even if
				// requests finish sooner.
				Thread.sleep(getBoxConfigAttrs().getTimeoutWaitingGearsStopped());
			}

			// 第三步：在内部线程池中异步停止所有 gears
			List<String> gearNames = GearRegistry.getAllGearNames();
			// With no gears, no after_destroy event will ever arrive, so the flag must be set here
			// or the wait below would block forever.
			if (!gearNames.isEmpty()) {
				getLifecycleLogger().info("Stopping all gears: #{}#.", gearNames);
				for (final String gearName : gearNames) {
					// A successful stop leads to gear.destroy, whose after_destroy event
					// unregisters the gear through onGearEvent. When the last gear is gone, the
					// wait below is released.
					boxInnerExecutorService.submit(new Runnable() {
						@Override
						public void run() {
							try {
								innerStopGear(gearName);
							} catch (LifecycleException e) {
								getLifecycleLogger().error("Box.stopInternal exception.", e);
								// 停止失败的 gear 不会再销毁, 也要注销, 否则一直等不到所有 gears 销毁完毕
								unregisterGearOnStop(gearName);
							}
						}
					});
				}
			} else {
				gearsDestroyed = true;
			}

			// 第四步：等待所有 gears 全部销毁完毕，然后停止其他组件
			boxInnerLock.lock();
			try {
				// The loop rechecks the flag after each wakeup, so a spurious wakeup cannot let
				// the stop continue early. The signal is sent only once the registry is empty.
				while(gearsDestroyed == false){
					gearsDestroyedCondition.await();
				}
				
				stopIfNoGear();
			} finally {
				boxInnerLock.unlock();
			}

		} catch (Exception e) {

			throw new LOException("Box.stopInternal exception", e);
		}

		// -1 marks the box as stopped in innerGetBoxDetail's output.
		boxStartTime = -1;

		getLifecycleLogger().info("Box #{}# stopped.", name);
	}

	/**
	 * Blank names return without doing anything. After stop and destroy, the listener and the
	 * registry entry are removed here too, on top of the removal done by the after_destroy
	 * handler. The executor factory's health check runs after each gear is removed.
	 */
	protected void innerStopGear(String gearName) throws LifecycleException {

		getLifecycleLogger().info("innerStopGear start, gearName: #{}#.", gearName);

		if (!StringUtils.hasText(gearName)) {
			return;
		}

		Gear gear = GearRegistry.getGearByName(gearName);
		if (gear != null) {

			getLifecycleLogger().info("Box stop gear, call gear 'stop', gearName: #{}#.", gearName);
			gear.stop();

			getLifecycleLogger().info("Box stop gear, call gear 'destroy', gearName: #{}#.",
					gearName);
			gear.destroy();

			gear.removeLifecycleListener(this);
			GearRegistry.unregisterGear(gearName);

			BoxExecutorServiceFactory.healthCheck();
		} else {
			getLifecycleLogger().info("Box stop gear, gear is not running, gearName: #{}#.",
					gearName);
		}

		getLifecycleLogger().info("innerStopGear end, gearName: #{}#.", gearName);
	}

	/**
	 * 从 GearRegistry 注销 gear; 所有 gears 都已注销时, 唤醒等待的 stopInternal
	 */
	private void unregisterGearOnStop(String gearName) {
		// Callers may already hold the lock, as in the after_destroy branch, and reentrancy allows
		// that. signal wakes the one waiter in stopInternal.
		boxInnerLock.lock();
		try {
			GearRegistry.unregisterGear(gearName);
			if (GearRegistry.isEmpty()) {
				gearsDestroyed = true;
				gearsDestroyedCondition.signal();
			}
		} finally {
			boxInnerLock.unlock();
		}
	}

	/**
	 * Called only while holding boxInnerLock, once every gear is unregistered. Clients are stopped
	 * but stay registered, because destroyInternal destroys and unregisters them later. Bean
	 * metadata is cleared last, after Spring has closed.
	 */
	private void stopIfNoGear() throws LifecycleException {
		getLifecycleLogger().info("Stopping service client.");
		
		for(ServiceClient client : ProtocolClientRegistry.getAll()){
			client.stop();
		}
		
		// Jetty 的 ServletContext 随 Jetty 停止而失效，外部容器设置的保留
		JettyProtocol jettyProtocol = (JettyProtocol) protocols.get(Protocol.HTTP.name());
		// The identity comparison clears the holder only when it still holds Jetty's context. A
		// context supplied from outside is left in place.
		if (jettyProtocol != null && ServletContextHolder.getServletContext() == jettyProtocol.getServletContext()) {
			ServletContextHolder.setServletContext(null);
		}

		getLifecycleLogger().info("Stopping protocols.");
		for (Lifecycle protocol : protocols.values()) {
			protocol.stop();
		}

		getLifecycleLogger().info("Stopping spring.");
		if (boxSpringContext != null) {
			// 关闭spring，destroy相关的bean。
			boxSpringContext.close();
		}

		// 清除bean的元数据
		BeanMetaDataRegistCenter.clearAll();
	}

	@Override
	protected void destroyInternal() throws LOException {
		getLifecycleLogger().info("Destroying box #{}#.", name);

		try {

			getLifecycleLogger().info("Destroying service client.");

			for(ServiceClient client : ProtocolClientRegistry.getAll()){
				client.destroy();
			}
			
			ProtocolClientRegistry.unregisterAll();
			
			getLifecycleLogger().info("Destroying protocols.");
			for (Lifecycle protocol : protocols.values()) {
				protocol.destroy();
			}

			// ------------------- 对象方面的引用清理 begin -------------------
			{
				boxMessageSource = null;
				boxSpringContext = null;
				protocol2Exporter.clear();
				protocol2Exporter = null;
				protocols.clear();
				protocols = null;
			}
			// ------------------- 对象方面的引用清理 end -------------------

			// 注销监控注册
			if (getBoxConfigAttrs().isEnableMonitor()) {
				getLifecycleLogger().info("postGearsDestroyed, unregisterToMonitor");

				try {
					BoxMonitor.unregister(name);
				} catch (Exception e) {
					getLifecycleLogger()
							.error("BoxMonitor unregister exception. Box name: #{}#.", name, e);
				}
			}

			stopLog4j2();

			SysoutUtil.info("[Box] calling panel stop and destroy.", getClass());
			PanelFactory.getPanel().stop();
			PanelFactory.getPanel().destroy();

			SysoutUtil.info(
					"[Box] calling StaticResourceManagerUtil shutdownAll.",
					getClass());
			StaticResourceManagerUtil.shutdownAll();

			SysoutUtil.info("[Box] calling BoxExecutorServiceFactory stop.", getClass());
			BoxExecutorServiceFactory.stop();
		} catch (Exception e) {
			String msg = "[Box] Box.destroyInternal exception";
			SysoutUtil.error(msg, e, getClass());

			throw new LOException(msg, e);
		}

		String format = "[Box] Box destroyed #{%s}#.";
		String msg = String.format(format, name);

		SysoutUtil.info(msg, getClass());
	}

	@Override
	public ServiceResponse handleRequest(ServiceRequest request) {

		try {

			Locale locale = request.getLocale();

			BoxRuntimeResourceController.incrementAndGetInBoxRequestCount();

			ServiceResponse serviceResponse = new ServiceResponse();
			if (LifecycleBase.isAvailable(this)) {

				if (BoxRuntimeResourceController.isBoxCanBeAccess()) {

					String serviceName = request.getServiceName();
					boolean serviceCanBeAccess = BoxRuntimeResourceController
							.isServiceCanBeAccess(serviceName);
					if (serviceCanBeAccess) {

						String gearName = LOSMetadataCenter.getGearName(serviceName);
						// Returning early is fine here, because the finally block still decrements
						// the counter.
						if (StringUtils.isEmpty(gearName)) {
							logger.error("No gearName found in LOSMetadataCenter by serviceName #{}#.",
											serviceName);

							serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_EXIST.getValue(),	boxMessageSource, locale, serviceName);
							return serviceResponse;
						}

						boolean gearCanBeAccess = BoxRuntimeResourceController.isGearCanBeAccess(gearName);
						if (gearCanBeAccess) {

							Gear gear = getGear(gearName);
							if (gear == null) {
								logger.error("No gear found in GearRegistry by gearName #{}#.",
												gearName);

								serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_EXIST.getValue(), boxMessageSource, locale, serviceName);
							} else {

								// For example, a gear that is found in the registry but is still
								// starting or already stopped yields GEAR_NOT_AVAILABLE with the
								// gear name, not LOS_NOT_EXIST.
								if (LifecycleState.STARTED == gear.getState()) {
									String systemName = gear.getSystemName();

									boolean systemCanBeAccess = BoxRuntimeResourceController.isSystemCanBeAccess(systemName);
									if (systemCanBeAccess) {

										// onAccess and afterAccess are always paired by the
										// finally block, even when the gear throws.
										BoxRuntimeResourceController.onAccess(systemName, gearName, serviceName);

										try {

											serviceResponse = gear.handleRequest(request);
										} finally {
											BoxRuntimeResourceController.afterAccess(systemName, gearName, serviceName);
										}
									} else {

										serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_BE_ACCESS.getValue(),
												 boxMessageSource, locale, "System", systemName);
									}
								} else {
									serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.GEAR_NOT_AVAILABLE.getValue(),
											 boxMessageSource, locale, gearName);
								}

							}
						} else {
							serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_BE_ACCESS.getValue(), boxMessageSource, locale, "Gear", gearName);
						}
					} else {
						serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_BE_ACCESS.getValue(), boxMessageSource, locale, "Service", serviceName);
					}
				} else {
					serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.LOS_NOT_BE_ACCESS.getValue(), boxMessageSource, locale, "Box", getName());
				}
			} else {
				serviceResponse = ServiceResponse.getServiceResponse(ResponseCode.BOX_NOT_AVAILABLE.getValue(), boxMessageSource, locale, getName());
			}

			return serviceResponse;
		} finally {
			BoxRuntimeResourceController.decrementAndGetInBoxRequestCount();
		}
	}

	// --------------------------------------------------------- 实现 LifecycleListener

	@Override
	public void onLifecycleEvent(LifecycleEvent event) {
		// Events from any source other than a Gear are ignored.
		Lifecycle lifecycle = event.getLifecycle();

		if (lifecycle instanceof Gear) {
			Gear gear = (Gear) lifecycle;

			onGearEvent(gear, event);
		}
	}

	/**
	 * Event types are matched as strings, and any other type is ignored. Each branch takes
	 * boxInnerLock so that the started count and the list size are read together.
	 */
	private void onGearEvent(Gear gear, LifecycleEvent event) {

		String type = event.getType();
		switch (type) {

			case "after_destroy":
				getLifecycleLogger().info(event.toString());
				boxInnerLock.lock();
				try {

					// 从GearRegistry中取消注册指定gear
					gear.removeLifecycleListener(this);
					unregisterGearOnStop(gear.getName());
				} finally {
					boxInnerLock.unlock();
				}
			break;

			case "after_start":
				getLifecycleLogger().info(event.toString());
				boxInnerLock.lock();
				try {

					// Counts up to the configured list size and acts only on exact equality. With
					// gears [a, b, c], the third after_start gives 3 == 3 and triggers
					// onAllGearsStarted once.
					int count = BoxRuntimeResourceController.incrementAndGetStartedGearsCount();

					int gearListSize = getBoxConfigAttrs().getGearList().size();

					getLifecycleLogger().info("AFTER_START_EVENT, startedGearsCount: #{}#, gearListSize: #{}#.", count, gearListSize);

					if (count == gearListSize) {
						onAllGearsStarted();
					}
				} finally {
					boxInnerLock.unlock();
				}
			break;

			case "after_stop":
				getLifecycleLogger().info(event.toString());
				boxInnerLock.lock();
				try {

					Object data = event.getData();
					if (data != null && data instanceof Map) {
						Map<?, ?> map = (Map<?, ?>) data;

						// Only gears that were really STARTED decrement the count. An identity
						// check works here because LifecycleState is an enum.
						if (map.get("stateBeforeExecute") == LifecycleState.STARTED) {
							int count = BoxRuntimeResourceController.decrementAndGetStartedGearsCount();
							getLifecycleLogger().info("AFTER_STOP_EVENT, startedGearsCount: #{}#.", count);
						}
					}
				} finally {
					boxInnerLock.unlock();
				}
			break;
		}
	}

	/**
	 * Runs on the thread that delivered the last after_start, while that thread holds
	 * boxInnerLock. The health check starts only when it is enabled and HTTP is in the protocol
	 * list, and then the registry is marked as fully started.
	 */
	private void onAllGearsStarted() {
		getLifecycleLogger().info("onAllGearsStarted begin.");

		// 只有在 enableProtocolList 中包含 HTTP 的情况下，才启动 healthCheckService。
		if (getBoxConfigAttrs().isTcpHealthCheckEnable()
				&& getBoxConfigAttrs().getEnableProtocolList().contains(Protocol.HTTP.name())) {
			getLifecycleLogger()
					.info("onAllGearsStarted, 'box.tcp.health.check.enable' is true, and HTTP in 'box.enable.protocol.list', try start healthCheckService.");
			innerStartHealthCheckService();
		} else {
			getLifecycleLogger()
					.info("onAllGearsStarted, 'box.tcp.health.check.enable' is false, or NO HTTP in 'box.enable.protocol.list', will not start healthCheckService.");
		}

		GearRegistry.setAllStarted(true);

		getLifecycleLogger().info("onAllGearsStarted end.");
	}

	// ---------------------------------------------_----定制化

	protected Gear getGear(String gearName) {

		return GearRegistry.getGearByName(gearName);
	}

	/**
	 * An unknown service is ignored. ENABLE_PROTOCOLS in the service config must hold a List of
	 * Protocol. Protocols are exported in list order, and the first failure throws, so protocols
	 * earlier in the list stay exported.
	 */
	public void innerExportService(String serviceName) throws LOSExportException {

		getLifecycleLogger().debug("Try export service. serviceName: #{}#.", serviceName);

		LOSMetadata losMetadata = LOSMetadataCenter.getLOSMetadata(serviceName);
		if (losMetadata == null) {
			return;
		}

		String gearNameByServiceName = LOSMetadataCenter.getGearName(serviceName);

		Properties losConfig = losMetadata.getLosConfig();

		@SuppressWarnings("unchecked")
		List<Protocol> enableProtocols = (List<Protocol>) losConfig.get(LOS.ENABLE_PROTOCOLS);
		for (final Protocol protocol : enableProtocols) {

			exportByProtocol(protocol, gearNameByServiceName, serviceName, losConfig);
		}
	}

	/**
	 * Unlike export, every protocol is attempted, because unexportByProtocol swallows its own
	 * failures.
	 */
	public void innerUnexportService(String serviceName) {

		getLifecycleLogger().debug("Try unexport service. serviceName: #{}#.", serviceName);

		LOSMetadata losMetadata = LOSMetadataCenter.getLOSMetadata(serviceName);
		if (losMetadata == null) {
			return;
		}

		Properties losConfig = losMetadata.getLosConfig();

		@SuppressWarnings("unchecked")
		List<Protocol> enableProtocols = (List<Protocol>) losConfig
				.get(LOS.ENABLE_PROTOCOLS);
		for (Protocol protocol : enableProtocols) {

			unexportByProtocol(serviceName, protocol);
		}
	}

	/**
	 * A protocol with no exporter, such as HTTP or one that is not enabled, is skipped silently.
	 * An exporter that returns false causes a LOSExportException that names the protocol, gear,
	 * service and config.
	 */
	private void exportByProtocol(Protocol protocol, String gearNameByServiceName,
			String serviceName, Properties losConfig) throws LOSExportException {

		getLifecycleLogger()
				.debug("Try export service. protocol: #{}#. gearName: #{}#, serviceName :#{}#, losConfig: #{}#.",
						protocol.name(), gearNameByServiceName, serviceName, losConfig.toString());

		LOSExporter losExporter = protocol2Exporter.get(protocol);
		if (losExporter != null) {
			boolean exported = losExporter.export(gearNameByServiceName, serviceName, losConfig);

			if (!exported) {

				String format = "Exception when export service. protocol: %s. gearName: %s, serviceName: %s, losConfig: %s.";
				String msg = String.format(format, protocol.name(), gearNameByServiceName, serviceName,
						losConfig.toString());

				throw new LOSExportException(msg);
			} else {
				getLifecycleLogger()
						.debug("Export service success. protocol: #{}#. gearName: #{}#, serviceName :#{}#, losConfig: #{}#.",
								protocol.name(), gearNameByServiceName, serviceName, losConfig.toString());
			}
		}
	}

	private void unexportByProtocol(String serviceName, Protocol protocol) {
		getLifecycleLogger()
				.debug("Try unexport service. protocol: #{}#, serviceName: #{}#.", protocol.name(), serviceName);

		// Exceptions are logged and not rethrown, so one failing protocol does not block the
		// others.
		try {
			LOSExporter losExporter = protocol2Exporter.get(protocol);
			if (losExporter != null) {
				losExporter.unexport(serviceName);
			}
		} catch (Exception e) {
			getLifecycleLogger()
					.error("Exception when unexport service. protocol: #{}#, serviceName: #{}#.", protocol.name(), serviceName);
		}
	}
	
	protected List<String> innerGetGearNames() {
		return GearRegistry.getAllGearNames();
	}
	
	/**
	 * 获得box的基本信息，供外部监测程序使用
	 */
	public Map<String,Object> innerGetBoxBasic(){
		
		String key_jmxHost = "box.jmx.host";
		String key_jmxPort = "box.jmx.port";
		String key_gearNames = "gearNames";
		String key_hostName = "hostName";
		String key_hostIp = "hostIp";
		String key_boxCategory = "boxCategory";
		String key_boxName = "boxName";
		String key_jmxPortStr = "jmxPortStr";
		String key_timestamp = "timestamp";
		
		Map<String,Object> boxProps = new HashMap<String, Object>();
		
		boxProps.put(key_boxName, this.getName());
		
		if(StringUtils.hasText(this.getBoxConfigAttrs().getBoxCategory())){
			boxProps.put(key_boxCategory, this.getBoxConfigAttrs().getBoxCategory());
		}
	
		String hostIp = System.getProperty(key_jmxHost);
		if (hostIp == null || hostIp.isEmpty()) {
			hostIp = LONetUtil.getLocalHost();
		}

		boxProps.put(key_hostIp, hostIp);
		
		String localHostName = "";
		try {
			localHostName = LONetUtil.getLocalHostName();
			
		} catch (Exception e) {
			//ignore
		}
		boxProps.put(key_hostName, localHostName);
		
		boxProps.put(key_gearNames, this.getBoxConfigAttrs().getGearList());
		
		String jmxPortStr = System.getProperty(key_jmxPort);
		if(StringUtils.hasText(jmxPortStr)){
			boxProps.put(key_jmxPortStr, jmxPortStr);
		}
		
		String nowCompactDateTime = "";
		try {
			nowCompactDateTime = DateUtil.printNowCompactDateTime();
		} catch (DateFormatException e) {
			logger.error("innerGetBoxBasic exception.", e);
		}
		boxProps.put(key_timestamp, nowCompactDateTime);
		
		return boxProps;
	}
	
	/**
	 * 获得box的详细信息，供外部监测程序使用
	 */
	public Map<String,Object> innerGetBoxDetail(){
		
		String key_pid="pid";
		String key_availableProcessors="availableProcessors";
		String key_jvmStartTime="jvmStartTime";
		String key_jvmUpTimeInMins="jvmUpTimeInMins";
		String key_jvmThreadCount="jvmThreadCount";
		String key_systemProperties="systemProperties";
		String key_boxStartTime="boxStartTime";
		String key_boxStatus="boxStatus";
		String key_canBeAccess="canBeAccess";
		String key_usedThreadsNum="usedThreadsNum";
		String key_MemoryUsage="memoryUsage";
		
		Map<String,Object> map = new HashMap<String, Object>();
		
		Map<String, Object> boxBasic = innerGetBoxBasic();
		if(boxBasic != null && boxBasic.size() >0 ){
			map.putAll(boxBasic);
		}
		
		//----------------------------------------------------------
		
		String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		// Expects the runtime name in pid@host form; for example, "12345@node1" gives "12345".
		String pid = jvmName.substring(0,jvmName.indexOf("@"));
		
		map.put(key_pid, pid);
		
		int availableProcessors = Runtime.getRuntime().availableProcessors();
		map.put(key_availableProcessors, availableProcessors);
		
		long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
		map.put(key_jvmStartTime, startTime);
		
		long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
		// Integer division by 60000 ms drops partial minutes; for example, 125000 ms gives 2.
		map.put(key_jvmUpTimeInMins, uptime/(1000*60));
		
		int threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
		map.put(key_jvmThreadCount, threadCount);
		
		Map<String, String> systemProperties = ManagementFactory.getRuntimeMXBean().getSystemProperties();
		map.put(key_systemProperties, systemProperties);
		
		map.put(key_boxStartTime, this.getBoxStartTime());
		map.put(key_boxStatus, this.getStateName());
		map.put(key_canBeAccess, BoxRuntimeResourceController.isBoxCanBeAccess());
		map.put(key_usedThreadsNum, BoxRuntimeResourceController.getUsedThreadsNum());
		
		Map<String, Map<String, Long>> memoryUsage = getBoxMemoryUsage();
		map.put(key_MemoryUsage, memoryUsage);
		
		return map;
	}
	

	/**
	 * Heap and non-heap each get "used" and "max" in thousands of bytes. For example, 2,048,000
	 * bytes gives 2048. An undefined max of -1 becomes 0 through integer division.
	 */
	private static Map<String, Map<String, Long>> getBoxMemoryUsage() {

		String key_used="used";
		String key_max="max";
		String key_heap="heap";
		String key_nonHeap="nonHeap";
		
		Map<String, Map<String, Long>> map = new HashMap<String, Map<String,Long>>();
		
		Map<String,Long> heap =new HashMap<String,Long>();
		Map<String,Long> nonHeap =new HashMap<String,Long>();

		MemoryMXBean memoryMXBean=ManagementFactory.getMemoryMXBean();
		MemoryUsage heapMemoryUsage=memoryMXBean.getHeapMemoryUsage();
		MemoryUsage nonHeapMemoryUsage=memoryMXBean.getNonHeapMemoryUsage();
		
		//内存大小单位从bytes转换成KB
		heap.put(key_used, heapMemoryUsage.getUsed()/1000);
		heap.put(key_max, heapMemoryUsage.getMax()/1000);
		nonHeap.put(key_used, nonHeapMemoryUsage.getUsed()/1000);
		nonHeap.put(key_max, nonHeapMemoryUsage.getMax()/1000);
		map.put(key_heap, heap);
		map.put(key_nonHeap, nonHeap);
		
		return map;
	}
}
