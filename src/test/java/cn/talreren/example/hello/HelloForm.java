/*
 * Parameter bean of the example.hello LOS; @VNotEmpty marks name as a field that must not be
 * empty.
 */
package cn.talreren.example.hello;

import cn.talreren.service.validation.VNotEmpty;

/**
 * the example gear's LOS parameter
 */
public class HelloForm {

	@VNotEmpty
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
