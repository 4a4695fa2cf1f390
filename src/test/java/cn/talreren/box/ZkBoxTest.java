package cn.talreren.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.talreren.common.util.LOJsonUtil;
import cn.talreren.dependency.DependencyManagerTest;
import cn.talreren.gear.Gear;
import cn.talreren.gear.GearClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * a box whose configs are ZooKeeper nodes and whose gears are resolved from a Maven repository this test writes
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZkBoxTest {
	/**
	 * JUnit creates this folder before startBox and deletes it after the class, so the
	 * repositories and boxhome last for one run only.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static TestingServer zookeeper;

	private static CuratorFramework zk;

	private static Box box;

	/**
	 * a log4j2 config whose two %s both take one appender name; String.format(LOG4J2, "box",
	 * "box") gives a console appender named box that the root logger uses, and %%m%%n comes out as
	 * the pattern %m%n. Tests see a reload by the new appender name.
	 */
	private static final String LOG4J2 = "<Configuration><Appenders><Console name=\"%s\"><PatternLayout pattern=\"%%m%%n\"/></Console></Appenders>"
			+ "<Loggers><Root level=\"info\"><AppenderRef ref=\"%s\"/></Root></Loggers></Configuration>";

	/**
	 * writes content as UTF-8 to /zkbox/<path>, creating the node and any missing parents the
	 * first time and overwriting its data after that, so tests can rewrite a node that startBox
	 * wrote.
	 */
	private static void node(String path, String content) throws Exception {
		byte[] data = content.getBytes(StandardCharsets.UTF_8);
		if (zk.checkExists().forPath("/zkbox/" + path) == null) {
			zk.create().creatingParentsIfNeeded().forPath("/zkbox/" + path, data);
		} else {
			zk.setData().forPath("/zkbox/" + path, data);
		}
	}

	/** a gear jar holding the compiled test classes of one test gear package and the Recorder they share */
	private static void gearJar(File jar, String gearPackage) throws Exception {
		// the root of the compiled test classes, taken from where ZkBoxTest was loaded; going
		// through toURI keeps a path with spaces usable.
		Path classes = Paths.get(ZkBoxTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// FileOutputStream truncates the file, so the jar replaces whatever is at that path;
		// try-with-resources closes both the jar and the directory walk.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// jar entry names need forward slashes, so on Windows cn\talreren\box becomes
				// cn/talreren/box.
				String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
				// && binds tighter than ||, so Recorder.class goes into every gear jar; for
				// callee, cn/talreren/box/testgear/callee/CalleeService.class is taken and the
				// caller classes are not.
				if (name.startsWith("cn/talreren/box/testgear/" + gearPackage + "/") && name.endsWith(".class")
						|| name.equals("cn/talreren/box/testgear/Recorder.class")) {
					// putNextEntry closes the previous entry, so no closeEntry call is needed
					// between files.
					out.putNextEntry(new JarEntry(name));
					out.write(Files.readAllBytes(file));
				}
			}
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// checks up to 200 times, 100 ms apart, about 20 seconds in all, and stops early once the
		// condition holds.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		// one more check after the loop, so a condition that never held fails the test.
		assertTrue(condition.call());
	}

	@BeforeClass
	public static void startBox() throws Exception {
		// an in-process ZooKeeper on a free port; its connect string feeds both the client and
		// panel.properties.
		zookeeper = new TestingServer();
		zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
		zk.start();
		File repo = tmp.newFolder("repo");
		// the box's remote repository gets lo-runtime at the version BoxFactory reports, the two
		// gears, whose published jars gearJar then replaces with the test classes, and extra.
		DependencyManagerTest.publish(repo, "cn.talreren", "lo-runtime", BoxFactory.getLoRuntimeVersion());
		// callee is published with extra; the callee.special_deps.properties node marks t:extra
		// excluded, and t1 expects only callee-1.jar in callee's lib directory.
		gearJar(DependencyManagerTest.publish(repo, "t", "callee", "1", "extra"), "callee");
		gearJar(DependencyManagerTest.publish(repo, "t", "caller", "1"), "caller");
		DependencyManagerTest.publish(repo, "t", "extra", "1");

		File boxcfg = tmp.newFolder("boxhome", "boxcfg");
		// default.url.prefix=zkbox matches the /zkbox root that node writes under.
		Files.write(new File(boxcfg, "panel.properties").toPath(), ("zk.address=" + zookeeper.getConnectString()
				+ "\ndefault.protocol=zk\ndefault.url.prefix=zkbox\nada.suffix=*\n").getBytes(StandardCharsets.UTF_8));
		// backslashes in the local path become slashes, because properties text reads a backslash
		// as an escape.
		Files.write(new File(boxcfg, "dependency.properties").toPath(), ("remote.repository.url=" + repo.toURI() + "\nlocal.repository.path="
				+ tmp.newFolder("local").getPath().replace('\\', '/') + "\n").getBytes(StandardCharsets.UTF_8));

		// the same spring.xml serves the box and the callee gear.
		String beans = new String(Files.readAllBytes(Paths.get(ZkBoxTest.class.getResource("/testbox/box/testbox.spring.xml").toURI())), StandardCharsets.UTF_8);
		// the box starts with callee only; t4 rewrites this node to add caller and then to drop
		// callee.
		node("box/zkbox.properties", "box.category=zk\nbox.gear.list=callee\nbox.enable.protocol.list=LOCAL\nbox.enable.client.list=LOCAL\n"
				+ "box.enable.monitor=true\nbox.tcp.health.check.enable=false\n");
		node("box/zkbox.log4j2.xml", String.format(LOG4J2, "box", "box"));
		node("box/zkbox.spring.xml", beans);
		for (String gear : Arrays.asList("callee", "caller")) {
			node("gear/" + gear + ".properties", "gear.system.name=zk\ngear.group.id=t\ngear.version=1\ngear.base.packages=cn.talreren.box.testgear." + gear + "\n");
			node("gear/" + gear + ".log4j2.xml", String.format(LOG4J2, gear, gear));
		}
		// caller has no spring.xml of its own: its context is built from the default config alone
		node("gear/callee.spring.xml", beans);
		// the node holds t\:extra=excluded; in properties syntax a bare colon separates key from
		// value, so the backslash keeps t:extra whole as the key.
		node("gear/callee.special_deps.properties", "t\\:extra=excluded\n");

		System.setProperty("IsManual", "false");
		box = BoxFactory.getBox();
		BoxFactory.setBoxName("zkbox");
		// boxcfg.getParent() is the boxhome folder, which holds boxcfg and its two properties
		// files.
		BoxFactory.setBoxHome(boxcfg.getParent());
		box.startBox();
		// setup fails if not all gears start within about 20 seconds.
		await(GearRegistry::isAllStarted);
	}

	@AfterClass
	public static void stop() throws Exception {
		// the box is left running here because t9 stops it; the client closes before the server it
		// talks to.
		zk.close();
		zookeeper.close();
	}

	private static String invokeEcho() {
		// calls callee.echo with text zk and returns the responseCode of the JSON reply as a
		// string; a reply with no code gives null. t1 expects 000000, and t4 expects anything else
		// once callee is gone.
		return String.valueOf(LOJsonUtil.jsonStringToMap(box.invokeService("callee.echo", "{\"text\":\"zk\"}")).get("responseCode"));
	}

	private static ClassLoader calleeBeanLoader() {
		// the loader of the class behind the calleeService bean, the name Spring gives the
		// CalleeService configuration by default.
		return GearRegistry.getGearByName("callee").getGearSpringContext().getBean("calleeService").getClass().getClassLoader();
	}

	/** the box's own logging context: started, with the appender of the box's reloaded config */
	private static LoggerContext assertBoxLogging() {
		// false asks LogManager for the context of this loader without making it the current one.
		LoggerContext boxContext = (LoggerContext) LogManager.getContext(Box.class.getClassLoader(), false);
		assertTrue(boxContext.isStarted());
		// boxReloaded exists only after t3 rewrote the box log4j2 node, so this helper holds from
		// t3 on.
		assertTrue(boxContext.getConfiguration().getAppenders().containsKey("boxReloaded"));
		return boxContext;
	}

	@Test
	public void t1_gearFromMavenRepositoryRunsInItsOwnClassLoader() throws Exception {
		assertEquals("STARTED", box.getBoxStatus());
		assertEquals("000000", invokeEcho());
		Gear callee = GearRegistry.getGearByName("callee");
		ClassLoader loader = calleeBeanLoader();
		// callee's classes come from a GearClassLoader, not from the test's own loader.
		assertTrue(loader instanceof GearClassLoader);
		List<String> lib = Arrays.asList(callee.getGearDirectory().getLibDirectory().list());
		assertEquals(Arrays.asList("callee-1.jar"), lib);

		// a restart rebuilds the gear: echo still answers, now through a class from a different
		// loader.
		box.restartGear("callee");
		assertEquals("000000", invokeEcho());
		assertNotSame(loader, calleeBeanLoader());
	}

	@Test
	public void t2_monitorRecordIsWrittenAndRefreshed() throws Exception {
		// the record the box wrote while starting; the message argument prints it if the check
		// fails.
		String basic = new String(zk.getData().forPath("/lo_console/box/zkbox"), StandardCharsets.UTF_8);
		assertTrue(basic, basic.contains("\"boxName\":\"zkbox\""));
		// run on this thread, so the record has been rewritten before the next read and lists
		// callee.echo.
		new BoxDetailReporter(box).run();
		String detail = new String(zk.getData().forPath("/lo_console/box/zkbox"), StandardCharsets.UTF_8);
		assertTrue(detail, detail.contains("callee.echo"));
	}

	@Test
	public void t3_loggingReloadsWhenItsConfigChanges() throws Exception {
		// only the appender name changes; await then waits for the box context to pick it up.
		node("box/zkbox.log4j2.xml", String.format(LOG4J2, "boxReloaded", "boxReloaded"));
		LoggerContext boxContext = (LoggerContext) LogManager.getContext(Box.class.getClassLoader(), false);
		await(() -> boxContext.getConfiguration().getAppenders().containsKey("boxReloaded"));

		System.gc();
		// callee's logging context belongs to callee's class loader and still has the appender
		// from its first config.
		LoggerContext gearContext = (LoggerContext) LogManager.getContext(GearRegistry.getGearByName("callee").getGearClassLoader(), false);
		assertTrue(gearContext.getConfiguration().getAppenders().containsKey("callee"));
		node("gear/callee.log4j2.xml", String.format(LOG4J2, "calleeReloaded", "calleeReloaded"));
		await(() -> gearContext.getConfiguration().getAppenders().containsKey("calleeReloaded"));
		// box and gear keep separate contexts, and the box still holds boxReloaded after the gear
		// reload.
		assertNotSame(assertBoxLogging(), gearContext);
	}

	@Test
	public void t4_gearListChangesStartAndStopGears() throws Exception {
		node("box/zkbox.properties", "box.category=zk\nbox.gear.list=callee,caller\nbox.enable.protocol.list=LOCAL\nbox.enable.client.list=LOCAL\n"
				+ "box.enable.monitor=true\nbox.tcp.health.check.enable=false\n");
		// until caller registers, getGearByName returns null, so the null check comes before the
		// state check.
		await(() -> GearRegistry.getGearByName("caller") != null && "STARTED".equals(GearRegistry.getGearByName("caller").getStateName()));
		node("box/zkbox.properties", "box.category=zk\nbox.gear.list=caller\nbox.enable.protocol.list=LOCAL\nbox.enable.client.list=LOCAL\n"
				+ "box.enable.monitor=true\nbox.tcp.health.check.enable=false\n");
		// dropping callee from the list stops it and removes it from the registry.
		await(() -> GearRegistry.getGearByName("callee") == null);
		assertFalse("000000".equals(invokeEcho()));
		// stopping a gear leaves the box's logging context started and its reloaded config in
		// place.
		assertBoxLogging();
	}

	@Test
	public void t9_stopRemovesTheMonitorRecord() throws Exception {
		// named t9 so it sorts last, since no later test could use a stopped box.
		box.stopBox();
		assertNull(zk.checkExists().forPath("/lo_console/box/zkbox"));
	}
}
