package cn.talreren.example.hello;

import static org.junit.Assert.assertEquals;

import cn.talreren.gear.test.GearContextConfiguration;
import cn.talreren.gear.test.GearTestBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * a gear author's test: the example box starts and the example gear's beans are autowired
 */
@GearContextConfiguration(boxName = "example", boxHome = "${user.dir}/example/boxhome", gearName = "hello", gearStartTimeout = 30000)
public class HelloGearTest extends GearTestBase {

	/**
	 * the gear's bean, injected into the test from the gear's context that the base class starts
	 */
	@Autowired
	private HelloService helloService;

	@Test
	public void helloServiceIsAutowired() {
		HelloForm form = new HelloForm();
		form.setName("gear test");
		// the answer is the one HelloService builds: "Hello, " and the form's name
		assertEquals("Hello, gear test", helloService.hello(form).get("greeting"));
	}
}
