/*
 * Starts an in-process RocketMQ name server and broker, creates the topics the mqcaller clients
 * use, and starts a box from classpath configuration. The mqcaller gear's clients send messages,
 * and each test waits on CalleeService.RECEIVED for what the callee gear's LOS took in. The static
 * start, stopBox, send, received and caller are shared with MqPullTest, which starts a different
 * box.
 */
package cn.talreren.protocol.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.talreren.box.Box;
import cn.talreren.box.BoxFactory;
import cn.talreren.box.GearRegistry;
import cn.talreren.box.testgear.callee.CalleeService;
import cn.talreren.box.testgear.mqcaller.MqCallerService;
import cn.talreren.service.LOServiceClient;

import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * one box whose mqcaller gear sends messages that the callee gear's LOS receive (push model), through an
 * in-process RocketMQ name server and broker
 */
public class MqTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static RocketMqServer rocketMq;

	private static Box box;

	/**
	 * Package-private and static so MqPullTest can send through the same clients.
	 */
	static MqCallerService caller;

	@BeforeClass
	public static void startBox() throws Exception {
		start(tmp, "mqbox");
	}

	/** starts the name server, the broker and the box of the given name (configs under testbox/box) */
	static void start(TemporaryFolder tmp, String boxName) throws Exception {
		// The store goes into its own subfolder of the class's temporary folder.
		rocketMq = new RocketMqServer(tmp.newFolder("rocketmq"));
		// These are the topic parts of the calleenames in MqCallerService, created before the box
		// starts.
		rocketMq.createTopics("echo", "batch", "tagged", "flaky");
		File boxcfg = tmp.newFolder("boxhome", "boxcfg");
		Files.write(new File(boxcfg, "panel.properties").toPath(),
				"default.protocol=classpath\ndefault.url.prefix=testbox\nada.suffix=*\n".getBytes(StandardCharsets.UTF_8));
		// Set before the box is obtained and started.
		System.setProperty("IsManual", "true");
		// The box is obtained, then given its name and home, and only then started; the home is
		// boxcfg's parent.
		box = BoxFactory.getBox();
		BoxFactory.setBoxName(boxName);
		BoxFactory.setBoxHome(boxcfg.getParent());
		box.startBox();
		// Waits at most 300 × 100 ms = 30 s and carries on even if not every gear has started.
		for (int i = 0; i < 300 && !GearRegistry.isAllStarted(); i++) {
			Thread.sleep(100);
		}
		caller = GearRegistry.getGearByName("mqcaller").getGearSpringContext().getBean(MqCallerService.class);
	}

	@AfterClass
	public static void stopBox() {
		// The box stops before the broker, so its clients shut down while the broker still runs.
		box.stopBox();
		rocketMq.shutdown();
	}

	@Before
	public void clear() {
		// Runs before each test so a message left over from an earlier test can't satisfy a later
		// poll.
		CalleeService.RECEIVED.clear();
	}

	static void send(LOServiceClient client, String text) {
		// Only checks that the send was accepted; whether the LOS got the message is checked
		// separately through received.
		assertEquals("000000", client.sendRequest(Collections.singletonMap("text", text)).getResponseCode());
	}

	static String received(int seconds) throws InterruptedException {
		// Returns null if nothing arrives in time, which the tag tests rely on with assertNull.
		return CalleeService.RECEIVED.poll(seconds, TimeUnit.SECONDS);
	}

	@Test
	public void messageReachesTheLos() throws Exception {
		send(caller.echo, "over mq");
		assertEquals("over mq", received(30));
	}

	@Test
	public void gearMqConfigSetsTheMessageModel() throws Exception {
		// The mqcaller gear's own mq config is expected to set BROADCASTING.
		assertEquals(MessageModel.BROADCASTING, MqConfigHelper.getGearMqConfig("mqcaller").getMessageModel());
	}

	@Test
	public void batchSizeDeliversAList() throws Exception {
		send(caller.batch, "one");
		// For the single message sent, the callee is expected to report "batch 1".
		assertEquals("batch 1", received(30));
	}

	@Test
	public void tagsSelectTheLos() throws Exception {
		// Only the red tag is expected to reach an LOS, so of the two sends just one answer
		// arrives.
		send(caller.blue, "blue");
		send(caller.red, "red");
		assertEquals("tagged red", received(30));
		assertNull(received(3));
	}

	@Test
	public void failedLosGetsTheMessageAgain() throws Exception {
		// The flaky LOS is expected to fail on the first delivery and then get the same message
		// again within 60 s.
		send(caller.flaky, "flaky");
		assertEquals("flaky fails", received(30));
		assertEquals("flaky again", received(60));
	}
}
