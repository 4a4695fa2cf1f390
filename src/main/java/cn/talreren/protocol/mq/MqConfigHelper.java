/*
 * Builds RocketMQ client settings for one named box and for any number of gears under it.
 * configure stores the box name, then doConfigure, run once under a lock, merges classpath
 * defaults with the box's own properties, wraps them in MqConfigAttrs, checks the three
 * name-server keys and copies them into JVM system properties. Gear settings are built on demand
 * by getGearMqConfig, which layers a gear's properties over a clone of the box properties and
 * caches the result per gear name until removeGearMqConfig drops it. The box-level getters and
 * getGearMqConfig read fields that are only assigned in doConfigure, so configure must run first.
 */
package cn.talreren.protocol.mq;

import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.LOLoggerNames;
import cn.talreren.common.util.FreemarkerUtil;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.exception.LOException;

import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class MqConfigHelper {

	private static final Logger lifecycleLogger = LoggerFactory.getLogger(LOLoggerNames.LIFECYCLE);

	/**
	 * Classpath folder holding def.mq.properties, the default file that getBoxMqConfig loads
	 * whatever the box name is.
	 */
	private static final String CLASSPATH_PREFIX = "cn/talreren/protocol/mq/";
	private static final String DEFAULT_MQ_CONFIG_FILE = "def.mq.properties";
	/**
	 * Suffix shared by box and gear config keys; only the group prefix before the slash tells them
	 * apart.
	 */
	private static final String GEAR_MQ_CONFIG_FILE_SUFFIX = ".mq.properties";
	
	public static final String KEY_GEAR_NAME = "gearName";
	
	/**
	 * Serialises doConfigure, so only one thread at a time builds the box configuration and writes
	 * the system properties.
	 */
	private static final Lock lock = new ReentrantLock();
	
	/**
	 * Set true only after all three checks pass and the system properties are written; while it is
	 * false, each configure call rebuilds everything.
	 */
	private static boolean initialized = false;
	private static String boxName;
	/**
	 * Merged box properties. Gears with their own config start from a clone of this map; gears
	 * without one are parsed from this same object.
	 */
	private static Properties boxMqConfig;
	private static MqConfigAttrs boxConfigAttrs;
	/**
	 * Per-gear cache keyed by gear name; an entry stays until removeGearMqConfig is called, so
	 * changes to a gear's stored config are not picked up before then.
	 */
	private static ConcurrentHashMap<String,MqConfigAttrs> gearMqConfigAttrsMap = new ConcurrentHashMap<String,MqConfigAttrs>();
	
	public static String getBoxName() {
		return boxName;
	}
	
	/**
	 * Replaces only the name; an already built configuration is kept. The new name is read by
	 * getProperties, by getGearMqConfig for new entries, and by any later first-time doConfigure.
	 */
	public static void setBoxName(String boxName) {
		MqConfigHelper.boxName = boxName;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Performs the one-time box setup; the log line after the if block runs on every call, so
	 * repeated configure calls only log the current properties again.
	 */
	private static void doConfigure() throws LOException {
		
		lock.lock();
		try {
			if (!MqConfigHelper.initialized) {
				// If a check below throws, these two fields stay assigned but initialized stays
				// false, so the next configure call reloads and revalidates from scratch.
				MqConfigHelper.boxMqConfig = getMqConfig();
				// Box-level attrs are built with the two-argument constructor and so carry a null
				// gear name.
				MqConfigHelper.boxConfigAttrs = new MqConfigAttrs(boxName,boxMqConfig);
				
				//check necessary parameter
				if(StringUtils.isEmpty(boxConfigAttrs.getRocketmqNamesrvDomain()) ){
					throw new LOException("mq config rocketmqNamesrvDomain must config.");
				}
				if(StringUtils.isEmpty(boxConfigAttrs.getRocketmqNamesrvDomainPort()) ){
					throw new LOException("mq config rocketmqNamesrvDomainPort must config.");
				}
				if(StringUtils.isEmpty(boxConfigAttrs.getRocketmqNamesrvDomainSubgroup())){
					throw new LOException("mq config rocketmqNamesrvDomainSubgroup must config.");
				}
				
				//init rocketmq attributes
				System.setProperty("rocketmq.client.name", boxName);
				System.setProperty("rocketmq.client.log.loadconfig", "false");
				System.setProperty("rocketmq.namesrv.domain", boxConfigAttrs.getRocketmqNamesrvDomain());
				System.setProperty("rocketmq.namesrv.domain.port", boxConfigAttrs.getRocketmqNamesrvDomainPort());
				System.setProperty("rocketmq.namesrv.domain.subgroup", boxConfigAttrs.getRocketmqNamesrvDomainSubgroup());
				// namesrvAddr：客户端（ClientConfig）直接使用的 name server 地址，不再向地址服务器查询
				if (StringUtils.hasText(boxConfigAttrs.getNamesrvAddr())) {
					System.setProperty(MixAll.NAMESRV_ADDR_PROPERTY, boxConfigAttrs.getNamesrvAddr());
				}
				
				lifecycleLogger.info("Init mq. ConfigUtils.setProperties, use mqConfig: #{}#.", boxMqConfig.toString());
				MqConfigHelper.initialized = true;
			}
			lifecycleLogger.info("Mq inited. Mq properties: #{}#.", boxMqConfig.toString());
		} finally {
			lock.unlock();
		}
	}
	
	public static MqConfigAttrs getBoxMqConfigAttrs() {
		return boxConfigAttrs;
	}
	
	/**
	 * Returns the cached attrs for gearName, or builds them: non-blank gear property text is
	 * applied to a clone of the box properties, otherwise the box properties are parsed as they
	 * are. Either result is cached, so a gear with no config is not looked up again until it is
	 * removed.
	 */
	public static final MqConfigAttrs getGearMqConfig(String gearName) throws LOException {
		MqConfigAttrs gearMqConfigAttrs = gearMqConfigAttrsMap.get(gearName);
		if(gearMqConfigAttrs!=null){
			return gearMqConfigAttrs;
		}
		
		//<gear group>/<gearName>.mq.properties
		String configKey = ConfigGroup.GEAR.getValue() + "/" + gearName + GEAR_MQ_CONFIG_FILE_SUFFIX;
		lifecycleLogger.info("Get gear config, configKey: #{}#.",configKey);
		// A null or blank value (Spring's hasText) means the gear has no settings of its own and
		// takes the else branch.
		String configValue = ConfigHelper.getConfigValue(configKey);
		// Cloning gives the gear its own map, so values written into it reach neither boxMqConfig
		// nor the properties of other gears.
		if (StringUtils.hasText(configValue)) {
			//clone box's config properties
			Properties gearMqConfig = (Properties) boxMqConfig.clone();
			//over write gear config values
			PropertiesUtil.toProperties(gearMqConfig, configValue);
			//build gear config attrs
			gearMqConfigAttrs = new MqConfigAttrs(boxName ,gearName,gearMqConfig);
			//cached
			gearMqConfigAttrsMap.put(gearName, gearMqConfigAttrs);
		} else {
			//no gear config value, use box's config properties
			gearMqConfigAttrs = new MqConfigAttrs(boxName ,gearName,boxMqConfig);
			//cached
			gearMqConfigAttrsMap.put(gearName, gearMqConfigAttrs);
		}
		return gearMqConfigAttrs;
	}
	
	/**
	 * Dropping the entry makes the next getGearMqConfig read the gear's properties again;
	 * MqConfigAttrs instances already handed out are not affected.
	 */
	public static void removeGearMqConfig(String gearName){
		gearMqConfigAttrsMap.remove(gearName);
	}

	/**
	 * Checks only boxName, so this returns null when setBoxName was called without configure. The
	 * result is the shared box map, not a copy, so edits to it show up in getProperty and in gear
	 * clones made afterwards.
	 */
	public static Properties getProperties() throws LOException {
		if (StringUtils.isEmpty(boxName)) {
			throw new LOException("boxName is null,please invoke configure(String boxName) method.");
		}
		return boxMqConfig;
	}

	/**
	 * Requires configure to have run, since boxMqConfig is only assigned in doConfigure; both
	 * overloads read the merged box map.
	 */
	public static String getProperty(String key) {
		return boxMqConfig.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return boxMqConfig.getProperty(key,defaultValue);
	}

	/**
	 * The name is stored before the lock is taken, so a second call with another name replaces
	 * boxName, but the configuration is not rebuilt once initialized.
	 */
	public static void configure(String boxName) throws LOException {
		setBoxName(boxName);
		doConfigure();
	}

	/**
	 * Box-specific values are applied with putAll after the defaults, so they win on equal keys; a
	 * blank box name yields the defaults alone.
	 */
	private static final Properties getMqConfig() throws LOException {
		//get box common mq config
		Properties mqConfig = getBoxMqConfig();
		
		//custom mq name config
		if(StringUtils.hasText(getBoxName())){
			Properties boxMqConfig = getCustomMqConfig();
			mqConfig.putAll(boxMqConfig);
		}
		return mqConfig;
	}
	
	private static final Properties getBoxMqConfig() throws LOException {
		Map<Object,Object> model = new HashMap<Object,Object>();
		// def.mq.properties is read from the classpath folder, passed with an empty model map to
		// FreemarkerUtil.getString, and the resulting text is parsed into Properties.
		String configValue = ConfigHelper.getClassPathConfigValue(CLASSPATH_PREFIX, DEFAULT_MQ_CONFIG_FILE);
		String defaultConfig = FreemarkerUtil.getString(DEFAULT_MQ_CONFIG_FILE, configValue, model);
		
		return PropertiesUtil.toProperties(defaultConfig);
	}
	
	private static Properties getCustomMqConfig() throws LOException {
		// Box keys reuse the gear suffix under the BOX group; for a box named demo the key is the
		// BOX group value followed by "/demo.mq.properties".
		String boxMqConfigFile = ConfigGroup.BOX.getValue() + "/" + getBoxName() + GEAR_MQ_CONFIG_FILE_SUFFIX;
		
		lifecycleLogger.info("Get custom mq config, config key: #{}#.", boxMqConfigFile);
		
		String customMqConfig = ConfigHelper.getConfigValue(boxMqConfigFile);
		
		return PropertiesUtil.toProperties(customMqConfig);
	}
	
	/**
	 * Parses one Properties set into typed fields at construction, so later changes to that
	 * Properties object do not reach an existing instance. Missing keys take the defaults written
	 * in the constructor; a non-numeric value for a numeric key makes the constructor throw
	 * NumberFormatException.
	 */
	static class MqConfigAttrs{
		public static final String DEFAULT_CHARSET = "utf-8";
		//consumerModel
		public static final String CONSUMER_MODEL_PULL = "pull";
		private String  boxName;
		private String  gearName;
		private String 	namesrvAddr;
		private String  rocketmqNamesrvDomain;
		private String  rocketmqNamesrvDomainPort;
		private String  rocketmqNamesrvDomainSubgroup;
		private String  charset;
		private int 	pollNameServerInteval;
		private int heartbeatBrokerInterval;
		private int persistConsumerOffsetInterval;
		private int clientCallbackExecutorThreads;
		
		/** producer config**/
		private String producerGroup;
		private int sendMsgTimeout;
		private int retryTimesWhenSendFailed;
		private int maxMessageSize;
		private int compressMsgBodyOverHowmuch;
		private String producerMsgKeyField;
		private boolean retryAnotherBrokerWhenNotStoreOK;
		
		/** consumer config **/
		private int 	pullBatchSize = 1;
		/**
		 * These field initialisers are overwritten in the constructor, whose defaults decide the
		 * result; for example, an unset pullBatchSize ends up as 32, not 1.
		 */
		private int   	consumeMessageBatchMaxSize = 1;
		
		private MqConsumerModel consumerModel;	
		private MessageModel messageModel;
		private String paramsListFieldName;
		
		private int globalQueueSize;
		private int globalConsumeThreadMin;
		private int globalConsumeThreadMax;
		private long globalConsumeThreadKeepAliveTime;
		private boolean consumeMessageServiceExt;
		
		private long pullDelay;
		private long pullExceptionDelay;
		private long pullTimeout;
		
		//consumer pull config
		private long consumerPullTimeoutMillis;
		private long brokerSuspendMaxTimeMillis;
		private long consumerTimeoutMillisWhenSuspend;
		private int consumeThreadMin = 1;
		private int consumeThreadMax = 5;
		private int consumeConcurrentlyMaxSpan;
		private int pullThresholdForQueue;
		private int pullInterval = 0; 
		private int pullMaxSize;
		
		/**
		 * Gear variant: all shared parsing runs first, then gearName is set; box instances leave
		 * it null.
		 */
		public MqConfigAttrs(String boxName,String gearName,Properties properties){
			this(boxName,properties);
			this.gearName = gearName;
		}
		
		public MqConfigAttrs(String boxName,Properties properties){
			
			this.boxName = boxName;
			this.namesrvAddr = properties.getProperty("namesrvAddr");
			this.rocketmqNamesrvDomain = properties.getProperty("rocketmqNamesrvDomain");
			this.rocketmqNamesrvDomainPort = properties.getProperty("rocketmqNamesrvDomainPort");
			this.rocketmqNamesrvDomainSubgroup = properties.getProperty("rocketmqNamesrvDomainSubgroup");
			this.charset = properties.getProperty("charset",DEFAULT_CHARSET);
			this.pollNameServerInteval = Integer.parseInt(properties.getProperty("pollNameServerInteval", "30000"));
			this.heartbeatBrokerInterval = Integer.parseInt(properties.getProperty("heartbeatBrokerInterval", "30000"));
			this.persistConsumerOffsetInterval = Integer.parseInt(properties.getProperty("persistConsumerOffsetInterval", "5000"));
			
			//producer config
			this.producerGroup = properties.getProperty("producerGroup");
			this.sendMsgTimeout = Integer.parseInt(properties.getProperty("sendMsgTimeout", "10000"));
			this.retryTimesWhenSendFailed = Integer.parseInt(properties.getProperty("retryTimesWhenSendFailed", "1"));
			this.maxMessageSize = Integer.parseInt(properties.getProperty("maxMessageSize", "131072"));
			this.compressMsgBodyOverHowmuch = Integer.parseInt(properties.getProperty("compressMsgBodyOverHowmuch", "4096"));
			this.producerMsgKeyField = properties.getProperty("producerMsgKeyField");
			this.retryAnotherBrokerWhenNotStoreOK = Boolean.parseBoolean(properties.getProperty("retryAnotherBrokerWhenNotStoreOK", "false"));
			
			//consumer config
			this.pullBatchSize = Integer.parseInt(properties.getProperty("pullBatchSize", "32"));
			this.paramsListFieldName = properties.getProperty("paramsListFieldName", "paramsList");
			this.consumeMessageBatchMaxSize = Integer.parseInt(properties.getProperty("consumeMessageBatchMaxSize", "1"));
			// The default follows the host; on a machine reporting 8 available processors an unset
			// value becomes 8.
			this.clientCallbackExecutorThreads = Integer.parseInt(properties.getProperty("clientCallbackExecutorThreads", 
					String.valueOf(Runtime.getRuntime().availableProcessors())));
			
			this.globalQueueSize = Integer.parseInt(properties.getProperty("globalQueueSize", "10000"));
			this.globalConsumeThreadMin = Integer.parseInt(properties.getProperty("globalConsumeThreadMin", "5"));
			this.globalConsumeThreadMax = Integer.parseInt(properties.getProperty("globalConsumeThreadMax", "10"));
			// Parsed as int although the field is long, so a value above Integer.MAX_VALUE throws
			// NumberFormatException rather than being stored.
			this.globalConsumeThreadKeepAliveTime = Integer.parseInt(properties.getProperty("globalConsumeThreadKeepAliveTime", "60000"));
			this.consumeMessageServiceExt = Boolean.parseBoolean(properties.getProperty("consumeMessageServiceExt", "true"));
			
			//consumer push,pull model
			String consumerModelStr = properties.getProperty("consumerModel");
			// The match is exact and case-sensitive: only "pull" selects PULL, while null, "PULL"
			// or any other text gives PUSH.
			if(CONSUMER_MODEL_PULL.equals(consumerModelStr)){
				this.consumerModel = MqConsumerModel.PULL;
			}else{
				this.consumerModel = MqConsumerModel.PUSH;
			}
			String messageModelStr = properties.getProperty("messageModel");
			// Only the exact enum name "BROADCASTING" selects broadcasting; a missing value or any
			// other spelling, lower case included, falls back to CLUSTERING.
			if(MessageModel.BROADCASTING.name().equals(messageModelStr)){
				this.messageModel = MessageModel.BROADCASTING;
			}else{
				this.messageModel = MessageModel.CLUSTERING;
			}
			
			this.pullDelay = Long.parseLong(properties.getProperty("pullDelay", "3000"));
			this.pullExceptionDelay = Long.parseLong(properties.getProperty("pullExceptionDelay", "5000"));
			this.pullTimeout = Long.parseLong(properties.getProperty("pullTimeout", "100000"));
			
			// These three long fields are also parsed with Integer.parseInt, so they carry the
			// same int range limit.
			this.brokerSuspendMaxTimeMillis = Integer.parseInt(properties.getProperty("brokerSuspendMaxTimeMillis", "20000"));
			this.consumerPullTimeoutMillis = Integer.parseInt(properties.getProperty("consumerPullTimeoutMillis", "10000"));
			this.consumerTimeoutMillisWhenSuspend = Integer.parseInt(properties.getProperty("consumerTimeoutMillisWhenSuspend", "30000"));
		
			this.consumeThreadMin = Integer.parseInt(properties.getProperty("consumeThreadMin","1"));
			this.consumeThreadMax = Integer.parseInt(properties.getProperty("consumeThreadMax","5"));
			this.pullInterval = Integer.parseInt(properties.getProperty("pullInterval","0"));
			this.consumeConcurrentlyMaxSpan = Integer.parseInt(properties.getProperty("consumeConcurrentlyMaxSpan","2000"));
			this.pullThresholdForQueue = Integer.parseInt(properties.getProperty("pullThresholdForQueue","1000"));
		}
		
		/**
		 * @return the messageModel
		 */
		public MessageModel getMessageModel() {
			return messageModel;
		}
		
		/**
		 * @return the paramsListFieldName
		 */
		public String getParamsListFieldName() {
			return paramsListFieldName;
		}

		public String getRocketmqNamesrvDomain(){
			return rocketmqNamesrvDomain;
		}
	
		public String getRocketmqNamesrvDomainPort() {
			return rocketmqNamesrvDomainPort;
		}
	
		public String getRocketmqNamesrvDomainSubgroup() {
			return rocketmqNamesrvDomainSubgroup;
		}
		
		public String getProducerGroup() {
			return producerGroup;
		}
		
		public MqConsumerModel getConsumerModel() {
			return consumerModel;
		}

		public String getNamesrvAddr() {
			return namesrvAddr;
		}

		public String getCharset() {
			return charset;
		}

		public long getPullDelay() {
			return pullDelay;
		}

		public long getPullExceptionDelay() {
			return pullExceptionDelay;
		}

		public long getPullTimeout() {
			return pullTimeout;
		}

		public int getPullMaxSize() {
			return pullMaxSize;
		}

		public String getBoxName() {
			return boxName;
		}

		public int getSendMsgTimeout() {
			return sendMsgTimeout;
		}

		public int getRetryTimesWhenSendFailed() {
			return retryTimesWhenSendFailed;
		}

		public int getConsumeMessageBatchMaxSize() {
			return consumeMessageBatchMaxSize;
		}

		public String getGearName() {
			return gearName;
		}
		
		/**
		 * @return the consumerPullTimeoutMillis
		 */
		public long getConsumerPullTimeoutMillis() {
			return consumerPullTimeoutMillis;
		}
		
		/**
		 * @return the pollNameServerInteval
		 */
		public int getPollNameServerInteval() {
			return pollNameServerInteval;
		}

		/**
		 * @return the heartbeatBrokerInterval
		 */
		public int getHeartbeatBrokerInterval() {
			return heartbeatBrokerInterval;
		}

		/**
		 * @return the persistConsumerOffsetInterval
		 */
		public int getPersistConsumerOffsetInterval() {
			return persistConsumerOffsetInterval;
		}

		/**
		 * @return the consumeThreadMin
		 */
		public int getConsumeThreadMin() {
			return consumeThreadMin;
		}

		/**
		 * @return the consumeThreadMax
		 */
		public int getConsumeThreadMax() {
			return consumeThreadMax;
		}

		/**
		 * @return the pullBatchSize
		 */
		public int getPullBatchSize() {
			return pullBatchSize;
		}

		/**
		 * @return the pullInterval
		 */
		public int getPullInterval() {
			return pullInterval;
		}
		/**
		 * @return the clientCallbackExecutorThreads
		 */
		public int getClientCallbackExecutorThreads() {
			return clientCallbackExecutorThreads;
		}

		/**
		 * @return the maxMessageSize
		 */
		public int getMaxMessageSize() {
			return maxMessageSize;
		}
		
		/**
		 * @return the brokerSuspendMaxTimeMillis
		 */
		public long getBrokerSuspendMaxTimeMillis() {
			return brokerSuspendMaxTimeMillis;
		}
		
		/**
		 * @return the consumerTimeoutMillisWhenSuspend
		 */
		public long getConsumerTimeoutMillisWhenSuspend() {
			return consumerTimeoutMillisWhenSuspend;
		}
		
		/**
		 * @return the consumeConcurrentlyMaxSpan
		 */
		public int getConsumeConcurrentlyMaxSpan() {
			return consumeConcurrentlyMaxSpan;
		}

		/**
		 * @return the pullThresholdForQueue
		 */
		public int getPullThresholdForQueue() {
			return pullThresholdForQueue;
		}

		/**
		 * @return the compressMsgBodyOverHowmuch
		 */
		public int getCompressMsgBodyOverHowmuch() {
			return compressMsgBodyOverHowmuch;
		}

		/**
		 * @return the globalQueueSize
		 */
		public int getGlobalQueueSize() {
			return globalQueueSize;
		}

		/**
		 * @return the globalConsumeThreadMin
		 */
		public int getGlobalConsumeThreadMin() {
			return globalConsumeThreadMin;
		}

		/**
		 * @return the globalConsumeThreadMax
		 */
		public int getGlobalConsumeThreadMax() {
			return globalConsumeThreadMax;
		}

		/**
		 * @return the globalConsumeThreadKeepAliveTime
		 */
		public long getGlobalConsumeThreadKeepAliveTime() {
			return globalConsumeThreadKeepAliveTime;
		}
		/**
		 * @return the consumeMessageServiceExt
		 */
		public boolean getConsumeMessageServiceExt() {
			return consumeMessageServiceExt;
		}

		/**
		 * @return the producerMsgKeyField
		 */
		public String getProducerMsgKeyField() {
			return producerMsgKeyField;
		}

		/**
		 * @return the retryAnotherBrokerWhenNotStoreOK
		 */
		public boolean isRetryAnotherBrokerWhenNotStoreOK() {
			return retryAnotherBrokerWhenNotStoreOK;
		}

		/**
		 * @param retryAnotherBrokerWhenNotStoreOK the retryAnotherBrokerWhenNotStoreOK to set
		 */
		public void setRetryAnotherBrokerWhenNotStoreOK(
				boolean retryAnotherBrokerWhenNotStoreOK) {
			// The only setter. Instances are shared through boxConfigAttrs and the gear cache, so
			// a change here is seen by every holder of the same instance.
			this.retryAnotherBrokerWhenNotStoreOK = retryAnotherBrokerWhenNotStoreOK;
		}
	}
}
