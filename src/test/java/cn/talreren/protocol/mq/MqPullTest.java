/*
 * Repeats MqTest's delivery and tag tests against box mqpullbox, whose mq settings choose the pull
 * consumer, reusing MqTest's static start, stopBox, send and received with longer waits.
 */
package cn.talreren.protocol.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.talreren.box.testgear.callee.CalleeService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * as MqTest, with a box whose mq settings choose the pull model (RocketMqSchedulePullConsumer)
 */
public class MqPullTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startBox() throws Exception {
		// MqTest.start fills MqTest's static fields, so MqTest.caller is ready for the tests
		// below.
		MqTest.start(tmp, "mqpullbox");
	}

	@AfterClass
	public static void stopBox() {
		MqTest.stopBox();
	}

	@Test
	public void messageReachesTheLos() throws Exception {
		MqTest.send(MqTest.caller.echo, "pulled");
		// Waits up to 60 s, twice MqTest's 30.
		assertEquals("pulled", MqTest.received(60));
	}

	@Test
	public void tagsSelectTheLos() throws Exception {
		// Cleared here because MqTest's @Before method does not run for this class.
		CalleeService.RECEIVED.clear();
		MqTest.send(MqTest.caller.blue, "blue");
		MqTest.send(MqTest.caller.red, "red");
		assertEquals("tagged red", MqTest.received(60));
		// Three more seconds with nothing arriving shows the blue message reached no LOS.
		assertNull(MqTest.received(3));
	}
}
