/*
 * Runs a name server on port 19876 and a broker on port 20911 (HA port 20912) inside the JVM, both
 * storing under the given folder. The constructor starts the name server and then the broker that
 * registers with it. createTopics adds topics on the broker and waits until the name server can
 * route them, and shutdown stops the broker before the name server.
 */
package cn.talreren.protocol.mq;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.constant.PermName;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.net.InetAddress;

/**
 * a RocketMQ 3.2.6 name server (port 19876) and broker in this JVM, their store in a given folder
 */
public class RocketMqServer {

	/**
	 * Kept so createTopics can poll its route table and shutdown can stop it.
	 */
	private final NamesrvController namesrv;

	private final BrokerController broker;

	public RocketMqServer(File storeDir) throws Exception {
		// user.home is a JVM-wide system property, so everything that reads it later in this JVM
		// sees the store folder.
		System.setProperty("user.home", storeDir.getPath());
		// the version that the broker's requests carry, as BrokerStartup sets it
		System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		// The name server's kv config file sits in the store folder too.
		namesrvConfig.setKvConfigPath(new File(storeDir, "kvConfig.json").getPath());
		NettyServerConfig namesrvServer = new NettyServerConfig();
		namesrvServer.setListenPort(19876);
		namesrv = new NamesrvController(namesrvConfig, namesrvServer);
		namesrv.initialize();
		namesrv.start();

		// The broker registers and listens on the loopback address, so clients in this JVM reach
		// it without a network interface.
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setNamesrvAddr(host + ":19876");
		brokerConfig.setBrokerIP1(host);
		brokerConfig.setBrokerName("lo-test-broker");
		NettyServerConfig brokerServer = new NettyServerConfig();
		brokerServer.setListenPort(20911);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(storeDir.getPath());
		storeConfig.setStorePathCommitLog(new File(storeDir, "commitlog").getPath());
		// 16 * 1024 * 1024 = 16,777,216 bytes for each commit log file.
		storeConfig.setMapedFileSizeCommitLog(16 * 1024 * 1024);
		storeConfig.setHaListenPort(20912);
		broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), storeConfig);
		// initialize() reports failure by returning false instead of throwing, so it is checked
		// before start.
		if (!broker.initialize()) {
			throw new IllegalStateException("broker does not initialize");
		}
		broker.start();
	}

	/** creates the topics on the broker, as an administrator would, and waits for the name server to route them */
	public void createTopics(String... topics) throws InterruptedException {
		for (String topic : topics) {
			// Each topic gets 4 read and 4 write queues and both read and write permission.
			broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
		}
		// Registers the broker, now with its topic configs, with the name server so the routes can
		// appear.
		broker.registerBrokerAll(true, false);
		for (String topic : topics) {
			// Up to 100 × 100 ms = 10 s per topic; the loop ends quietly if a route never appears.
			for (int i = 0; i < 100 && namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null; i++) {
				Thread.sleep(100);
			}
		}
	}

	public void shutdown() {
		// The broker stops first, while the name server it is registered with is still running.
		broker.shutdown();
		namesrv.shutdown();
	}
}
