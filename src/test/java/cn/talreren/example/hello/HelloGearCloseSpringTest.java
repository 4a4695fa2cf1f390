/*
 * Runs two test methods in fixed name order against the example box with closeSpringAfterMethod
 * set, so the second call shows the gear's beans still answer after the context was closed at the
 * end of the first. Each method checks the greeting for its own name through hello().
 */
package cn.talreren.example.hello;

import static org.junit.Assert.assertEquals;

import cn.talreren.gear.test.GearContextConfiguration;
import cn.talreren.gear.test.GearTestBase;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * a gear author's test that closes the gear's spring after each method: each method gets a live context
 */
@GearContextConfiguration(boxName = "example", boxHome = "${user.dir}/example/boxhome", gearName = "hello", gearStartTimeout = 30000, closeSpringAfterMethod = true)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelloGearCloseSpringTest extends GearTestBase {

	@Autowired
	private HelloService helloService;

	/**
	 * Builds a form with the given name and expects the greeting map to hold "Hello, " followed by
	 * that name.
	 */
	private void hello(String name) {
		HelloForm form = new HelloForm();
		form.setName(name);
		assertEquals("Hello, " + name, helloService.hello(form).get("greeting"));
	}

	/**
	 * NAME_ASCENDING makes first run before second, so second is always the call after a close.
	 */
	@Test
	public void first() {
		hello("first");
	}

	@Test
	public void second() {
		hello("second");
	}
}
