/*
 * Each Recorder has a name and an order, and every hook of the five interfaces it implements
 * appends that name to RECORDED, so a test can read which chains ran it and in what sequence. Both
 * match methods return true, so a recorder applies to every request.
 */
package cn.talreren.box.testgear;

import cn.talreren.service.HttpInboundServiceFilter;
import cn.talreren.service.InboundServiceFilter;
import cn.talreren.service.InboundServiceInterceptor;
import cn.talreren.service.OutboundServiceFilter;
import cn.talreren.service.OutboundServiceInterceptor;
import cn.talreren.service.ServiceContext;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * a filter and interceptor of the test gears that records its name, in the order the chains run it
 */
public class Recorder implements InboundServiceFilter, OutboundServiceFilter, InboundServiceInterceptor, OutboundServiceInterceptor, HttpInboundServiceFilter {

	/**
	 * CopyOnWriteArrayList lets request threads append while a test iterates a stable snapshot.
	 */
	public static final List<String> RECORDED = new CopyOnWriteArrayList<String>();

	private final String name;

	private final int order;

	public Recorder(String name, int order) {
		this.name = name;
		this.order = order;
	}

	@Override
	public int getOrder() {
		// the rank handed to the chain; calleeIn1 and calleeIn2 use 1 and 2.
		return order;
	}

	@Override
	public boolean matches(ServiceRequest request, ServiceContext context) {
		return true;
	}

	@Override
	public boolean match(ServiceRequest request, ServiceContext context) {
		return true;
	}

	@Override
	public void doFilter(ServiceRequest request, ServiceContext context) {
		RECORDED.add(name);
	}

	@Override
	public void doFilter(ServiceRequest request, ServiceResponse response, ServiceContext context) {
		RECORDED.add(name);
	}

	@Override
	public void intercept(ServiceRequest request, ServiceResponse response, ServiceContext context) {
		RECORDED.add(name);
	}

	@Override
	public void intercept(ServiceRequest request, ServiceContext context) {
		RECORDED.add(name);
	}

	@Override
	public void doFilter(HttpServletRequest request, ServiceContext context) {
		RECORDED.add(name);
	}
}
