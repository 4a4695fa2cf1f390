package cn.talreren.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.talreren.resource.exception.LOResourceException;
import cn.talreren.resource.exception.ResourceNotFoundException;
import cn.talreren.resource.exception.ResourceNotSupportException;
import cn.talreren.resource.listener.AbstractResourceChangeListener;
import cn.talreren.resource.listener.AbstractTreeResourceChangeListener;
import cn.talreren.resource.listener.TreeResourceChangeListener.EventType;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StaticResourceManagerUtilTest {
	private static final Charset UTF8 = StandardCharsets.UTF_8;

	private static TestingServer zk;

	/**
	 * Static and created by hand rather than as a rule, so it exists from startZk until stopZk
	 * deletes it.
	 */
	private static final TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startZk() throws Exception {
		// No port is given, so the server picks one and getConnectString carries it.
		zk = new TestingServer();
		folder.create();
		// zk.address is the only setting the config holds.
		Files.write(new File(folder.getRoot(), "panel.properties").toPath(), ("zk.address=" + zk.getConnectString()).getBytes(UTF8));
		init(folder.getRoot().getPath());
	}

	@AfterClass
	public static void stopZk() throws Exception {
		StaticResourceManagerUtil.shutdownAll();
		zk.close();
		folder.delete();
	}

	/**
	 * Points RESOURCE_CONFIG_PATH at the folder or location whose panel.properties configures the
	 * util.
	 */
	private static void init(String path) throws Exception {
		Properties props = new Properties();
		props.setProperty(StaticResourceManagerUtil.RESOURCE_CONFIG_PATH, path);
		StaticResourceManagerUtil.initResourceManager(props);
	}

	private static String read(String url) throws Exception {
		// get returns a holder whose get() gives the content as a String decoded as UTF-8.
		return (String) StaticResourceManagerUtil.get(new ResourceURL(url), UTF8, String.class).get();
	}

	@Test
	public void zkRoundTrip() throws Exception {
		ResourceURL url = new ResourceURL("zk://lo/box/round.properties");
		assertFalse(StaticResourceManagerUtil.exists(url));
		// A missing zk node is expected to read as null, while a missing classpath file throws.
		assertNull(read(url.toString()));
		// Non-ASCII content must be written and read back unchanged as UTF-8.
		StaticResourceManagerUtil.set(new StringResource(url, "gear.names=齿轮"), UTF8);
		assertEquals("gear.names=齿轮", read(url.toString()));
		// set on an existing node replaces its content.
		StaticResourceManagerUtil.set(new StringResource(url, "v2"), UTF8);
		assertEquals("v2", read(url.toString()));
		// add creates the node, which did not exist before.
		StaticResourceManagerUtil.add(new StringResource(new ResourceURL("zk://lo/box/added"), "a"), UTF8);
		assertEquals("a", read("zk://lo/box/added"));
		// delete returns true when it removed the node and false on the second call when nothing
		// is left.
		assertTrue(StaticResourceManagerUtil.delete(url));
		assertFalse(StaticResourceManagerUtil.delete(url));
		assertFalse(StaticResourceManagerUtil.exists(url));
	}

	@Test
	public void listenersSeeChanges() throws Exception {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		ResourceURL url = new ResourceURL("zk://lo/tree/a");
		// The node exists before the listeners are added, so the first event they see is the
		// change to "2".
		StaticResourceManagerUtil.set(new StringResource(url, "1"), UTF8);
		StaticResourceManagerUtil.addListener(url, new AbstractResourceChangeListener<String>() {
			public void onResourceChanged(String value) {
				events.add("content " + value);
			}
			public String getName() {
				return "l1";
			}
			public ClassLoader getListenerClassLoader() {
				// Each listener reports the class loader of its own anonymous class.
				return getClass().getClassLoader();
			}
		});
		AbstractTreeResourceChangeListener<String> tree = new AbstractTreeResourceChangeListener<String>() {
			public void onResourceChanged(EventType type, String path, String data) {
				events.add(type + " " + path + " " + data);
			}
			public String getName() {
				return "t1";
			}
			public ClassLoader getListenerClassLoader() {
				return getClass().getClassLoader();
			}
		};
		ResourceURL treeURL = new ResourceURL("zk://lo/tree");
		StaticResourceManagerUtil.addTreeListener(treeURL, tree);
		// Gives both registrations 500 ms to take effect before the first change.
		Thread.sleep(500);
		StaticResourceManagerUtil.set(new StringResource(url, "2"), UTF8);
		// Both listeners fire for the one change in no fixed order, so the two events are compared
		// as a set.
		assertEquals(new HashSet<String>(Arrays.asList("content 2", "UPDATED /lo/tree/a 2")),
				new HashSet<String>(Arrays.asList(events.poll(10, TimeUnit.SECONDS), events.poll(10, TimeUnit.SECONDS))));
		StaticResourceManagerUtil.add(new StringResource(new ResourceURL("zk://lo/tree/b"), "3"), UTF8);
		// Only the tree listener reports the new child b; the node listener watches a alone.
		assertEquals("ADDED /lo/tree/b 3", events.poll(10, TimeUnit.SECONDS));
		StaticResourceManagerUtil.delete(new ResourceURL("zk://lo/tree/b"));
		// The REMOVED event is expected to carry the node's last data, "3".
		assertEquals("REMOVED /lo/tree/b 3", events.poll(10, TimeUnit.SECONDS));
		// The node listener is removed by its name "l1" and the tree listener by its instance.
		StaticResourceManagerUtil.removeListener(url, "l1");
		StaticResourceManagerUtil.removeTreeListener(treeURL, tree);
		StaticResourceManagerUtil.set(new StringResource(url, "4"), UTF8);
		// With both listeners removed, no event may arrive within 1 s of the change to "4".
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void classpathIsReadOnly() throws Exception {
		// The classpath copy of panel.properties is expected to contain the zk.address key.
		assertTrue(read("classpath://cn/talreren/resource/panel.properties").contains("zk.address"));
		try {
			read("classpath://cn/talreren/resource/missing.properties");
			fail();
		} catch (ResourceNotFoundException expected) {
		}
		try {
			// Writing to a classpath resource must be refused with ResourceNotSupportException.
			StaticResourceManagerUtil.set(new StringResource(new ResourceURL("classpath://cn/talreren/resource/panel.properties"), "x"), UTF8);
			fail();
		} catch (ResourceNotSupportException expected) {
		}
	}

	@Test
	public void zkWithoutAddressFails() throws Exception {
		try {
			// This config location has no working ZooKeeper address, and either the init or the zk
			// read is expected to throw with a message naming zk.address.
			init("classpath:cn/talreren/resource/panel.properties");
			read("zk://lo/box/x");
			fail();
		} catch (LOResourceException expected) {
			assertTrue(expected.getMessage().contains("zk.address"));
		} finally {
			// Restores the folder configuration in finally so the other tests still reach
			// ZooKeeper.
			init(folder.getRoot().getPath());
		}
	}
}
