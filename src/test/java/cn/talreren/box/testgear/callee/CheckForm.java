/*
 * A form for callee.check in which each field carries one validation annotation and a default that
 * meets it, so setting one field to a failing value isolates that rule.
 */
package cn.talreren.box.testgear.callee;

import cn.talreren.service.validation.VCustom;
import cn.talreren.service.validation.VDate;
import cn.talreren.service.validation.VEnum;
import cn.talreren.service.validation.VLength;
import cn.talreren.service.validation.VNotEmpty;
import cn.talreren.service.validation.VNumber;
import cn.talreren.service.validation.VRegex;

public class CheckForm {
	@VNotEmpty
	private String notEmpty = "x";

	/**
	 * abc is at the limit of 3; abcd would exceed it.
	 */
	@VLength(max = 3)
	private String length = "abc";

	/**
	 * 5 lies within 0 to 10 and has no decimals.
	 */
	@VNumber(min = 0, max = 10, precision = 0)
	private String number = "5";

	@VDate(pattern = "yyyy-MM-dd")
	private String date = "2026-12-10";

	/**
	 * only red or green pass.
	 */
	@VEnum(enums = {"red", "green"})
	private String color = "red";

	/**
	 * lowercase letters only; abc1 would not match.
	 */
	@VRegex("[a-z]+")
	private String word = "abc";

	/**
	 * checked by the validator CalleeService registers as even; 3 would fail.
	 */
	@VCustom(name = "even")
	private String even = "2";

	public String getNotEmpty() {
		return notEmpty;
	}

	public void setNotEmpty(String notEmpty) {
		this.notEmpty = notEmpty;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getEven() {
		return even;
	}

	public void setEven(String even) {
		this.even = even;
	}
}
