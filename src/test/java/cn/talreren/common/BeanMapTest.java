/*
 * Round-trips beans through BeanToMap.toMap and MapToBean.toBean. The test expects a nested bean
 * to become a nested map and a list of beans a list of maps. On the way back, string values are
 * converted to field types and list elements are rebuilt as Item. Item, Order and Doc are plain
 * getter/setter beans, and item() fills an Item. Further tests check that a File value passes
 * through as the same instance and that a value that won't convert throws BeanUtilsException
 * unless the ignore flag is set.
 */
package cn.talreren.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cn.talreren.common.beanutils.BeanToMap;
import cn.talreren.common.beanutils.MapToBean;
import cn.talreren.exception.BeanUtilsException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BeanMapTest {

	public static class Item {
		private String name;
		private int count;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	public static class Order {
		private String id;
		private Item first;
		private List<Item> items;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Item getFirst() {
			return first;
		}

		public void setFirst(Item first) {
			this.first = first;
		}

		public List<Item> getItems() {
			return items;
		}

		public void setItems(List<Item> items) {
			this.items = items;
		}
	}

	public static class Doc {
		private File file;

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}
	}

	private static Item item(String name, int count) {
		Item item = new Item();
		item.setName(name);
		item.setCount(count);
		return item;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void roundTripWithNestedAndListFields() throws Exception {
		Order order = new Order();
		order.setId("o1");
		order.setFirst(item("a", 1));
		order.setItems(Arrays.asList(item("b", 2), item("c", 3)));

		Map<String, Object> map = (Map<String, Object>) BeanToMap.toMap(order);
		assertEquals("a", ((Map<String, Object>) map.get("first")).get("name"));
		// Index 1 is item("c", 3), and its count is expected to stay a boxed int 3 rather than
		// become a string.
		assertEquals(3, ((List<Map<String, Object>>) map.get("items")).get(1).get("count"));
		// A String is not treated as a bean, so toMap is expected to hand it back as given.
		assertEquals("hello", BeanToMap.toMap("hello"));

		((Map<String, Object>) map.get("first")).put("count", "7");
		// A key with no matching property is expected to be skipped, because toBean below must not
		// fail on it.
		map.put("unknown", "ignored");
		// Before this call first.count was replaced by the string "7", so with ignoring off the
		// value must be converted to int 7, which is checked two lines down.
		Order back = MapToBean.toBean(Order.class, map, false, null);
		assertEquals("o1", back.getId());
		assertEquals(7, back.getFirst().getCount());
		assertEquals("c", back.getItems().get(1).getName());
		// The elements must come back as Item and not as maps, so the list's generic element type
		// has to drive the conversion.
		assertEquals(Item.class, back.getItems().get(0).getClass());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void fileIsHandedOnAsItIs() throws Exception {
		File file = new File("upload.txt");
		// The File sits two maps deep to show that nesting does not turn it into a map of its
		// properties.
		Map<String, Object> params = (Map<String, Object>) BeanToMap.toMap(Collections.singletonMap("doc", Collections.singletonMap("file", file)));
		// assertSame requires the very same instance, not a converted copy.
		assertSame(file, ((Map<String, Object>) params.get("doc")).get("file"));
		Doc doc = new Doc();
		doc.setFile(file);
		assertSame(file, ((Map<String, Object>) BeanToMap.toMap(doc)).get("file"));
	}

	@Test
	public void invalidValueFailsUnlessIgnored() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "x");
		// This value can't be converted to the int count, so the conversion must fail here.
		map.put("count", "not a number");
		try {
			MapToBean.toBean(Item.class, map, false, null);
			// Reached only if toBean with ignoring off fails to throw.
			fail();
		} catch (BeanUtilsException expected) {
		}
		// With ignoring on and "name" in the array, both fields are expected to keep their
		// defaults: name stays null though "x" is valid, and the unconvertible count leaves 0.
		Item item = MapToBean.toBean(Item.class, map, true, new String[] {"name"});
		assertEquals(null, item.getName());
		assertEquals(0, item.getCount());
	}
}
