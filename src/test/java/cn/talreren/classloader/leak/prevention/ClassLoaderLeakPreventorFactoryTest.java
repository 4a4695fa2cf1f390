/*
 * Builds a ClassLoaderLeakPreventorFactory from a map of switches keyed by simple class names and
 * checks which cleanups and pre-initiators it keeps. The test expects "false" to drop the named
 * one regardless of case and surrounding spaces, and "true" to keep it. It then runs a preventor
 * built from the factory over a throwaway child class loader.
 */
package cn.talreren.classloader.leak.prevention;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import se.jiderhamn.classloader.leak.prevention.cleanup.StopThreadsCleanUp;
import se.jiderhamn.classloader.leak.prevention.cleanup.ThreadLocalCleanUp;
import se.jiderhamn.classloader.leak.prevention.preinit.SunGCInitiator;

public class ClassLoaderLeakPreventorFactoryTest {

	@Test
	public void falseSwitchRemovesAndThePreventorRuns() throws Exception {
		Map<String, String> switches = new HashMap<String, String>();
		switches.put("StopThreadsCleanUp", "false");
		// The padded upper-case value must still count as false, since the assertion below expects
		// SunGCInitiator to be absent.
		switches.put("SunGCInitiator", " FALSE ");
		switches.put("ThreadLocalCleanUp", "true");
		ClassLoader box = getClass().getClassLoader();
		ClassLoaderLeakPreventorFactory factory = new ClassLoaderLeakPreventorFactory(box, switches);
		assertNull(factory.getCleanUp(StopThreadsCleanUp.class));
		assertNull(factory.getPreInitiator(SunGCInitiator.class));
		assertNotNull(factory.getCleanUp(ThreadLocalCleanUp.class));

		// No URLs of its own and the test's loader as parent, so it stands in as a gear loader
		// that holds no classes.
		URLClassLoader gearClassLoader = new URLClassLoader(new URL[0], box);
		ClassLoaderLeakPreventor preventor = factory.newLeakPreventor(gearClassLoader);
		// Pre-initiators run before the gear loader is closed and cleanups after, and the test
		// passes if neither step throws.
		preventor.runPreClassLoaderInitiators();
		gearClassLoader.close();
		preventor.runCleanUps();
	}
}
