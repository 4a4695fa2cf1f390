/*
 * Starts one box from classpath configuration with an in-process ZooKeeper on port 12181, waits
 * for its gears to start, and takes DubboCallerService from the dubbocaller gear's Spring context.
 * The tests call callee.echo synchronously, asynchronously and one-way, check that the caller's
 * locale and NDC entry reach the callee, and check the answer when no provider exists. The last
 * test unexports and re-exports callee.echo, polling because the registry reaches the consumer
 * only after some delay.
 */
package cn.talreren.protocol.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.talreren.box.Box;
import cn.talreren.box.BoxFactory;
import cn.talreren.box.GearRegistry;
import cn.talreren.box.testgear.callee.CalleeService;
import cn.talreren.box.testgear.dubbocaller.DubboCallerService;
import cn.talreren.common.util.NDC;
import cn.talreren.exception.ServiceNotExistException;
import cn.talreren.protocol.LocaleHolder;
import cn.talreren.service.ServiceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * one box, provider and consumer of callee.echo over DUBBO, with a ZooKeeper registry (box/dubbobox.dubbo.properties)
 */
public class DubboTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Started before the box and closed after it, so the registry outlives every gear that uses
	 * it.
	 */
	private static TestingServer zookeeper;

	private static Box box;

	private static DubboCallerService caller;

	@BeforeClass
	public static void startBox() throws Exception {
		// Fixed port 12181 rather than a random one.
		zookeeper = new TestingServer(12181);
		File boxcfg = tmp.newFolder("boxhome", "boxcfg");
		Files.write(new File(boxcfg, "panel.properties").toPath(),
				"default.protocol=classpath\ndefault.url.prefix=testbox\nada.suffix=*\n".getBytes(StandardCharsets.UTF_8));
		// Set before the box is obtained and started.
		System.setProperty("IsManual", "true");
		// The box is obtained, then given its name and home, and only then started; the home is
		// boxcfg's parent, the boxhome folder.
		box = BoxFactory.getBox();
		BoxFactory.setBoxName("dubbobox");
		BoxFactory.setBoxHome(boxcfg.getParent());
		box.startBox();
		// Waits at most 300 × 100 ms = 30 s and then carries on even if not every gear has
		// started.
		for (int i = 0; i < 300 && !GearRegistry.isAllStarted(); i++) {
			Thread.sleep(100);
		}
		// The service client is taken from the gear's own Spring context, not from the test's.
		caller = GearRegistry.getGearByName("dubbocaller").getGearSpringContext().getBean(DubboCallerService.class);
	}

	@AfterClass
	public static void stopBox() throws Exception {
		box.stopBox();
		zookeeper.close();
	}

	private static Map<String, String> echo(String text) {
		return Collections.singletonMap("text", text);
	}

	private static Map<?, ?> model(ServiceResponse response) {
		// The whole response is the assertion message, so a failed call shows its cause.
		assertEquals(response.toString(), "000000", response.getResponseCode());
		return (Map<?, ?>) response.getModel();
	}

	@Test
	public void syncCallCarriesLocaleAndRequestId() {
		// Both are set on the calling thread before the call, and the callee is expected to echo
		// them back as locale and requestId.
		LocaleHolder.set(Locale.FRANCE);
		NDC.push("request-1");
		try {
			Map<?, ?> model = model(caller.sync.sendRequest(echo("sync")));
			assertEquals("sync", model.get("echo"));
			assertEquals("fr-FR", model.get("locale"));
			assertEquals("request-1", model.get("requestId"));
		} finally {
			// Cleared in finally so this thread's locale and NDC entry don't carry into other
			// tests.
			NDC.clear();
			LocaleHolder.remove();
		}
	}

	@Test
	public void asyncAndOnewayCalls() throws Exception {
		// The async call returns a future, which must complete within 10 s.
		assertEquals("async", model(caller.async.asyncSendRequest(echo("async")).get(10, TimeUnit.SECONDS)).get("echo"));
		// The queue is cleared so the poll below can only see this message, since a one-way call
		// returns no response to check.
		CalleeService.RECEIVED.clear();
		caller.oneway.onewaySendRequest(echo("oneway"));
		assertEquals("oneway", CalleeService.RECEIVED.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void missingProviderAnswersServiceNotExist() {
		// The missing client has no provider behind it, and the call is expected to return 999999
		// with ServiceNotExistException as its cause rather than throwing.
		ServiceResponse response = caller.missing.sendRequest(echo("nobody"));
		assertEquals("999999", response.getResponseCode());
		assertTrue(String.valueOf(response.getFailCause()), response.getFailCause() instanceof ServiceNotExistException);
	}

	/** calls callee.echo until its answer has the expected code, as the registry tells the consumer of the change */
	private static ServiceResponse callUntil(String code) throws InterruptedException {
		ServiceResponse response = null;
		// Up to 100 tries 100 ms apart, about 10 s, stopping at the first response with the wanted
		// code.
		for (int i = 0; i < 100 && (response == null || !code.equals(response.getResponseCode())); i++) {
			Thread.sleep(100);
			response = caller.sync.sendRequest(echo("again"));
		}
		// The last response is returned even if its code never matched, so the caller's assertion
		// shows what came back.
		return response;
	}

	@Test
	public void unexportedServiceFailsUntilExportedAgain() throws Exception {
		box.unexportService("callee.echo");
		try {
			ServiceResponse response = callUntil("999999");
			assertEquals("999999", response.getResponseCode());
			// While unexported, the failure cause's message is expected to contain "No provider
			// available".
			assertTrue(String.valueOf(response.getFailCause()), response.getFailCause().getMessage().contains("No provider available"));
		} finally {
			// Re-exported in finally so later tests find the provider even if the assertions above
			// fail.
			box.exportService("callee.echo");
		}
		// After re-export the consumer must see the provider again, which is why this call polls
		// as well.
		assertEquals("again", model(callUntil("000000")).get("echo"));
	}
}
