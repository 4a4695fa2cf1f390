/*
 * End-to-end test of one real box launched inside this JVM. startBox writes a temporary box home
 * with panel and key settings, sets system properties, calls BoxLauncher.main and waits for the
 * gears. Tests run in name order, so t4 runs before t5 despite their places in the file. All tests
 * share the box, the JMX proxy and one HTTP client, and each depends on the state the earlier ones
 * leave; t8 restarts the box and t9 stops it for good.
 */
package cn.talreren.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import cn.talreren.box.testgear.Recorder;
import cn.talreren.box.testgear.callee.CalleeService;
import cn.talreren.box.testgear.caller.CallerService;
import cn.talreren.common.CommonConstants;
import cn.talreren.common.security.NpwskType;
import cn.talreren.common.security.PasswordProvider;
import cn.talreren.common.security.PasswordProviderFactory;
import cn.talreren.exception.LOException;
import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.gear.Gear;
import cn.talreren.management.BoxMBean;
import cn.talreren.protocol.httpclient.HttpForm;
import cn.talreren.protocol.httpclient.HttpFormBody;
import cn.talreren.protocol.httpclient.HttpResponseDTO;
import cn.talreren.service.LOServiceClient;
import cn.talreren.service.ServiceResponse;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * a real box started by BoxLauncher from a box home this test writes, with the test gears callee and caller
 * (configs on the class path under testbox/), managed over JMX through its BoxMBean
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The box's Jetty port 18080; t9 checks that it is closed after stopBox.
	 */
	private static final String LOS_URL = "http://localhost:18080/los/";

	/**
	 * Port of the box's health check service, closed and reopened in t4 and checked closed in t9.
	 */
	private static final int HEALTH_CHECK_PORT = 15556;

	private static ObjectName objectName;

	private static BoxMBean mbean;

	/**
	 * One client shared by every test, closed in unregister.
	 */
	private static CloseableHttpClient http = HttpClients.createDefault();

	@BeforeClass
	public static void startBox() throws Exception {
		// The box home handed to the box is boxhome, the parent of this config folder.
		File boxcfg = tmp.newFolder("boxhome", "boxcfg");
		Files.write(new File(boxcfg, "panel.properties").toPath(),
				"default.protocol=classpath\ndefault.url.prefix=testbox\nada.suffix=*\n".getBytes(StandardCharsets.UTF_8));
		// Key file read by the password provider; t6 uses its redis entry.
		Files.write(new File(boxcfg, "npwsk.properties").toPath(), "redis=0123456789abcdef\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("IsManual", "true");
		System.setProperty(CommonConstants.KEY_BOX_NAME, "testbox");
		System.setProperty(CommonConstants.KEY_BOX_HOME, boxcfg.getParent());
		// main returns while gears may still be starting, hence the wait below.
		BoxLauncher.main(new String[0]);
		objectName = new ObjectName(BoxLauncher.OBJECT_NAME_PREFIX + "testbox");
		mbean = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), objectName, BoxMBean.class);
		// Polls up to 300 times, 100 ms apart, about 30 s. It does not fail when time runs out,
		// which leaves t1 to catch a box that has not fully started.
		for (int i = 0; i < 300 && !GearRegistry.isAllStarted(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void unregister() throws Exception {
		// The MBean is still registered after t9, since the tests query it after stopBox, so it is
		// removed here so that the name can be registered again in the same JVM.
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName);
		http.close();
	}

	private static String post(String los, HttpEntity entity) throws IOException {
		HttpPost post = new HttpPost(LOS_URL + los);
		// t2 expects this value echoed back as the locale.
		post.setHeader("Accept-Language", "zh-CN");
		// no connection kept alive across a restart of the box's Jetty
		post.setHeader("Connection", "close");
		post.setEntity(entity);
		// The result is status, MIME type and body in one string, such as 200 application/json
		// followed by the JSON, so tests can match with startsWith and contains.
		return http.execute(post, response -> response.getStatusLine().getStatusCode() + " " + ContentType.get(response.getEntity()).getMimeType() + " "
				+ EntityUtils.toString(response.getEntity(), "UTF-8"));
	}

	private static String postJson(String los, Object params) throws IOException {
		return post(los, new StringEntity(LOJsonUtil.objectToJsonString(params), ContentType.APPLICATION_JSON));
	}

	private static Map<?, ?> invoke(String los, String json) {
		// invokeService takes and returns JSON text, so the answer is parsed to read responseCode.
		return LOJsonUtil.jsonStringToMap(mbean.invokeService(los, json));
	}

	/** asserts whether the port answers; a closed server socket may take a moment to stop answering */
	private static void assertOpen(boolean expected, int port) throws InterruptedException {
		// Starts opposite to expected so that the loop runs at least once.
		boolean open = !expected;
		// Up to 50 tries, 100 ms apart, about 5 s; it stops as soon as the state matches.
		for (int i = 0; i < 50 && open != expected; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				open = true;
			} catch (IOException e) {
				open = false;
			}
			// No sleep after the try that matches.
			Thread.sleep(open == expected ? 0 : 100);
		}
		assertEquals("port " + port + " open", expected, open);
	}

	@Test
	public void t1_boxStartsWithItsGears() {
		assertEquals("STARTED", mbean.getBoxStatus());
		// Compared as exact JSON text, so the order of the gears is part of the check.
		assertEquals("[\"callee\",\"caller\"]", mbean.getGearNames());
		assertEquals("[\"test\"]", mbean.getSystemNames());
		// The argument is a regular expression, hence the escaped dot.
		assertTrue(mbean.getServiceNamesLike("callee\\..*").contains("callee.echo"));
		assertTrue(mbean.getGearDetail("callee").contains("callee.check"));
		assertTrue(mbean.getServiceDetail("callee.echo").contains("callee"));
		assertTrue(mbean.getBoxDetail().contains("caller"));
	}

	@Test
	public void t2_losOverHttp() throws Exception {
		// Non-ASCII text checks that UTF-8 survives the trip in and out.
		String echo = postJson("callee.echo", Collections.singletonMap("text", "你好 over http"));
		assertTrue(echo, echo.startsWith("200 application/json ") && echo.contains("\"echo\":\"你好 over http\"") && echo.contains("\"locale\":\"zh-CN\"")
				&& echo.contains("\"responseCode\":\"000000\",\"responseMsg\":\"成功\""));

		// A number is echoed back as a number, not turned into text.
		assertTrue(post("callee.echo", new StringEntity("{\"text\":1}", ContentType.APPLICATION_JSON)).contains("\"echo\":1"));
		assertTrue(postJson("callee.check", Collections.singletonMap("notEmpty", "fine")).contains("\"model\":\"checked\""));
		assertTrue(postJson("callee.check", Collections.singletonMap("number", "5.0")).contains("\"model\":\"checked\""));
		// Each row gives a field, a bad value for it and the code expected beside 200000. Only one
		// field is sent per request, so each rule fails on its own.
		String[][] broken = {{"notEmpty", "", "200002"}, {"length", "abcd", "200001"}, {"number", "11", "200003"},
				{"date", "2026-13-45", "200004"}, {"color", "blue", "200006"}, {"word", "ABC", "200005"}, {"even", "3", "200010"}};
		for (String[] field : broken) {
			String response = postJson("callee.check", Collections.singletonMap(field[0], field[1]));
			assertTrue(response, response.contains("\"responseCode\":\"200000\"") && response.contains(field[2]) && response.contains(field[0]));
		}

		// An unknown service answers 404 over HTTP, while over JMX it gives the code 001001.
		assertTrue(post("callee.nothing", new StringEntity("{}")).startsWith("404 "));
		assertEquals("001001", invoke("callee.nothing", "{}").get("responseCode"));

		File doc = tmp.newFile("doc.txt");
		Files.write(doc.toPath(), "文件内容".getBytes(StandardCharsets.UTF_8));
		// as a browser sends it: the text field has no charset of its own
		String upload = post("callee.upload", MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8)
				.addBinaryBody("doc", doc).addTextBody("note", "a 笔记", ContentType.create("text/plain", StandardCharsets.UTF_8)).build());
		// The file's name and content come back, and the note must still decode as UTF-8 on the
		// server.
		assertTrue(upload, upload.contains("\"content\":\"文件内容\"") && upload.contains("\"filename\":\"doc.txt\"") && upload.contains("\"note\":\"a 笔记\""));
	}

	private static void assertEcho(String text, ServiceResponse response) {
		assertEquals(response.toString(), "000000", response.getResponseCode());
		Object model = response.getModel();
		// HTTP clients return an HttpResponseDTO with a text body, while local clients return a
		// model that is serialized to JSON, so both can be searched the same way.
		String body = model instanceof HttpResponseDTO ? ((HttpResponseDTO) model).getContent_String() : LOJsonUtil.objectToJsonString(model);
		assertTrue(body, body.contains("\"echo\":\"" + text + "\""));
	}

	@Test
	public void t3_gearCallsGearOverLocalAndHttp() throws Exception {
		// The caller gear's own Spring bean, whose clients call callee over the local and HTTP
		// protocols.
		CallerService caller = GearRegistry.getGearByName("caller").getGearSpringContext().getBean(CallerService.class);
		// Rows are protocols; columns are the sync, async and oneway clients.
		LOServiceClient[][] clients = {{caller.localSync, caller.localAsync, caller.localOneway}, {caller.httpSync, caller.httpAsync, caller.httpOneway}};
		for (LOServiceClient[] protocol : clients) {
			// The HTTP row is recognised by reference equality with httpSync.
			boolean http = protocol[0] == caller.httpSync;
			Recorder.RECORDED.clear();
			// HTTP clients need an HttpForm with a JSON body, while local clients take the
			// parameter map directly.
			assertEcho("sync", protocol[0].sendRequest(http ? jsonForm("sync") : Collections.singletonMap("text", "sync")));
			// The exact order the recorders log one sync call in; over HTTP, calleeHttpIn is
			// inserted third, before calleeIn1.
			List<String> expected = new ArrayList<String>(Arrays.asList("callerOut2", "callerOut1", "calleeIn1", "calleeIn2", "calleeOut", "callerIn"));
			if (http) {
				expected.add(2, "calleeHttpIn");
			}
			assertEquals(expected, Recorder.RECORDED);
		}
		for (LOServiceClient[] protocol : clients) {
			boolean http = protocol[0] == caller.httpSync;
			// RECEIVED is a queue filled by callee, and each poll waits up to 10 s, so the oneway
			// call, which returns nothing, is still observed.
			CalleeService.RECEIVED.clear();
			assertEcho("async", protocol[1].asyncSendRequest(http ? jsonForm("async") : Collections.singletonMap("text", "async")).get(10, TimeUnit.SECONDS));
			protocol[2].onewaySendRequest(http ? jsonForm("oneway") : Collections.singletonMap("text", "oneway"));
			// async comes before oneway because the async result is awaited before the oneway call
			// is sent.
			assertEquals(Arrays.asList("async", "oneway"), Arrays.asList(CalleeService.RECEIVED.poll(10, TimeUnit.SECONDS),
					CalleeService.RECEIVED.poll(10, TimeUnit.SECONDS)));
		}
	}

	/**
	 * Wraps the text as a JSON body in an HttpForm stored under HttpForm.KEY_FORM, the map shape
	 * the HTTP clients take.
	 */
	private static Map<String, Object> jsonForm(String text) {
		HttpFormBody body = new HttpFormBody();
		body.setContent4String(LOJsonUtil.objectToJsonString(Collections.singletonMap("text", text)));
		HttpForm form = new HttpForm(body);
		form.setHeader("Content-Type", "application/json");
		return Collections.<String, Object>singletonMap(HttpForm.KEY_FORM, form);
	}

	@Test
	public void t5_gearGetsUploadsAndDownloadsOverHttp() throws Exception {
		CallerService caller = GearRegistry.getGearByName("caller").getGearSpringContext().getBean(CallerService.class);
		HttpFormBody query = new HttpFormBody();
		query.setContent4NameValuePair(Collections.singletonMap("text", "got"));
		HttpForm get = new HttpForm(query);
		// Sent as a GET, with the name-value pairs form encoded.
		get.setHttpGetOrNot(true);
		get.setHeader("Content-Type", "application/x-www-form-urlencoded");
		assertEcho("got", caller.httpSync.sendRequest(Collections.singletonMap(HttpForm.KEY_FORM, get)));

		File sent = tmp.newFile("sent.txt");
		HttpFormBody files = new HttpFormBody();
		// Uploads an empty temporary file; only its name is checked.
		files.setContent4File(Collections.singletonMap("doc", sent), null);
		ServiceResponse upload = caller.httpUpload.sendRequest(Collections.singletonMap(HttpForm.KEY_FORM, new HttpForm(files)));
		assertTrue(upload.toString(), ((HttpResponseDTO) upload.getModel()).getContent_String().contains("\"filename\":\"sent.txt\""));

		File downloads = tmp.newFolder("downloads");
		HttpFormBody name = new HttpFormBody();
		// A name that climbs out of the folder: the asserts below expect the file inside downloads
		// under its last path part, and nothing in the temporary root.
		name.setContent4NameValuePair(Collections.singletonMap("name", "../escaped.txt"));
		HttpForm download = new HttpForm(name);
		// The trailing slash gives the store directory as a folder prefix.
		download.setDownloadedFileStoreDir(downloads.getPath() + "/");
		ServiceResponse response = caller.httpDownload.sendRequest(Collections.singletonMap(HttpForm.KEY_FORM, download));
		assertEquals(response.toString(), new File(downloads, "escaped.txt"), ((HttpResponseDTO) response.getModel()).getContent_File());
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void t4_jmxOperations() throws Exception {
		String echo = "{\"text\":\"over jmx\"}";
		assertEquals("000000", invoke("callee.echo", echo).get("responseCode"));
		// An empty body sent to check over JMX gives 001003.
		assertEquals("001003", invoke("callee.check", "{}").get("responseCode"));
		// Each level is first marked false and then true again; the box row carries no name.
		String[][] marks = {{"service", "callee.echo"}, {"gear", "callee"}, {"system", "test"}, {"box", null}};
		for (String[] mark : marks) {
			mark(mark, "false");
			// While any level is marked false, the echo answers 001002.
			assertEquals(mark[0], "001002", invoke("callee.echo", echo).get("responseCode"));
			mark(mark, "true");
			assertEquals(mark[0], "000000", invoke("callee.echo", echo).get("responseCode"));
		}

		// the stop waits for callee.slow in steps of the gear's gear.timeout.waiting.service.finish
		new Thread(() -> invoke("callee.slow", "{}")).start();
		// Gives the slow call time to begin before the stop.
		Thread.sleep(300);
		long stopStart = System.nanoTime();
		mbean.stopGear("callee");
		// The stop must finish within 5 s although the slow call is still running.
		assertTrue("stopGear waited in steps of 300 ms", System.nanoTime() - stopStart < TimeUnit.SECONDS.toNanos(5));
		// A stopped gear reports an empty status.
		assertEquals("", mbean.getGearStatus("callee"));
		// Only asserts that the call does not succeed, not which code it gives.
		assertFalse("000000".equals(invoke("callee.echo", echo).get("responseCode")));
		mbean.startGear("callee");
		assertEquals("000000", invoke("callee.echo", echo).get("responseCode"));
		mbean.restartGear("callee");
		assertEquals("STARTED", mbean.getGearStatus("callee"));
		assertEquals("000000", invoke("callee.echo", echo).get("responseCode"));

		// Process monitoring is disabled for callee, so the call returns this marker instead of a
		// result.
		assertEquals("Error_Gear_Process_Disable", mbean.invokeProcessMonitorService("callee", "stat", ""));

		assertOpen(true, HEALTH_CHECK_PORT);
		// Two connections in a row check that the service keeps accepting after closing one.
		for (int client = 0; client < 2; client++) {
			try (Socket socket = new Socket("localhost", HEALTH_CHECK_PORT)) {
				socket.setSoTimeout(5000);
				// read returns -1 at end of stream, and the 5 s timeout turns a hang into a
				// failure.
				assertEquals("the health check closes each connection", -1, socket.getInputStream().read());
			}
		}
		// The thread count taken before the stop, compared afterwards to see the service's thread
		// end.
		long tcpThreads = tcpProtocolThreads();
		mbean.stopHealthCheckService();
		assertOpen(false, HEALTH_CHECK_PORT);
		// Waits up to 5 s, 100 ms apart, for the count to drop.
		for (int i = 0; i < 50 && tcpProtocolThreads() >= tcpThreads; i++) {
			Thread.sleep(100);
		}
		assertTrue("the stopped health check's thread ends", tcpProtocolThreads() < tcpThreads);
		mbean.startHealthCheckService();
		assertOpen(true, HEALTH_CHECK_PORT);
	}

	private static long tcpProtocolThreads() {
		// Counts live threads whose names start with TcpProtocol_, the threads the assertions
		// above tie to the health check.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("TcpProtocol_")).count();
	}

	private static void mark(String[] mark, String canBeAccess) {
		// Chooses the MBean mark operation for the row's level; the box row, or any unknown level,
		// falls to default.
		switch (mark[0]) {
		case "service":
			mbean.markServiceCanBeAccess(mark[1], canBeAccess);
			break;
		case "gear":
			mbean.markGearCanBeAccess(mark[1], canBeAccess);
			break;
		case "system":
			mbean.markSystemCanBeAccess(mark[1], canBeAccess);
			break;
		default:
			mbean.markBoxCanBeAccess(canBeAccess);
		}
	}

	@Test
	public void t6_passwordProviderOfTheBox() throws Exception {
		// Uses the key written to npwsk.properties in startBox.
		PasswordProvider provider = PasswordProviderFactory.getProvider();
		// with this key the ciphertext of secret7 starts with 0xFF 0x8x.., that of secret674 with 0x00 0x0x..
		for (String password : new String[] {"secret", "secret7", "secret674"}) {
			// Each password must not appear in its encoded form and must decode back exactly.
			String encoded = provider.encodePassword(password, NpwskType.redis);
			assertFalse(encoded.contains(password));
			assertEquals(password, provider.decodePassword(encoded, NpwskType.redis));
		}
	}

	@Test
	public void t7_stoppedGearStartsAgainWithItsHttpFiltersOnce() throws Exception {
		Gear callee = GearRegistry.getGearByName("callee");
		// Stops callee directly through the registry, not through the MBean.
		callee.stop();
		// a task of the JDK's own classes while the stopped gear is rejected
		FutureTask<String> task = new FutureTask<String>(() -> "ran");
		// The shared async_call executor must still run tasks while a gear is stopped.
		BoxExecutorServiceFactory.getInstance(BoxExecutorServiceFactory.ExecutorName.async_call.getValue()).execute(task);
		assertEquals("ran", task.get(10, TimeUnit.SECONDS));
		callee.start();
		Recorder.RECORDED.clear();
		assertTrue(postJson("callee.echo", Collections.singletonMap("text", "again")).startsWith("200 "));
		// Exactly one calleeHttpIn per request, so the restarted gear has its HTTP filter in place
		// only once.
		assertEquals(Recorder.RECORDED.toString(), 1, Collections.frequency(Recorder.RECORDED, "calleeHttpIn"));
	}

	@Test
	public void t8_restartBoxBringsItBackTwice() throws Exception {
		for (int restart = 0; restart < 2; restart++) {
			// The executor and the servlet context are taken before each restart, to compare with
			// what exists after it.
			BoxExecutorService inner = BoxExecutorServiceFactory.getInstance(BoxExecutorServiceFactory.ExecutorName.inner.getValue());
			Object servletContext = ServletContextHolder.getServletContext();
			mbean.restartBox();
			// restartBox leaves the old inner executor terminated rather than reusing it.
			assertTrue(inner.getExecutorService().isTerminated());
			// The restarted box gets a new servlet context.
			assertNotSame(servletContext, ServletContextHolder.getServletContext());
			assertEquals("STARTED", mbean.getBoxStatus());
			// Gears come up after the box; waits up to 30 s for both.
			for (int i = 0; i < 300 && !("STARTED".equals(mbean.getGearStatus("callee")) && "STARTED".equals(mbean.getGearStatus("caller"))); i++) {
				Thread.sleep(100);
			}
			assertEquals("[\"callee\",\"caller\"]", mbean.getGearNames());
			assertEquals("000000", invoke("callee.echo", "{\"text\":\"restarted\"}").get("responseCode"));
			assertTrue(postJson("callee.echo", Collections.singletonMap("text", "restarted")).startsWith("200 "));
		}
	}

	/**
	 * The 120000 ms timeout turns a stop that hangs into a failure.
	 */
	@Test(timeout = 120000)
	public void t9_stopBoxStopsItAll() throws Exception {
		// a gear whose stop fails does not keep the box from stopping
		GearRegistry.registerGear("broken", new Gear("broken", tmp.getRoot().getPath(), null, null, null) {
			@Override
			protected void stopInternal() throws LOException {
				throw new LOException("broken gear fails to stop");
			}
		});
		mbean.stopBox();
		assertEquals("DESTROYED", mbean.getBoxStatus());
		// Both the Jetty port and the health check port must be closed.
		assertOpen(false, 18080);
		assertOpen(false, HEALTH_CHECK_PORT);
		// stopBox empties the gear registry.
		assertTrue(GearRegistry.getAllGearNames().isEmpty());
		// An unknown gear reports an empty status.
		assertEquals("{\"callee\":\"\"}", mbean.getGearsStatus("[\"callee\"]"));

		// GearRegistry is static, so it is cleared for later test classes in the same JVM.
		GearRegistry.clear();
		assertTrue(GearRegistry.isEmpty());
	}
}
