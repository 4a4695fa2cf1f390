package cn.talreren.service;

import java.util.Comparator;

public final class OrderReversedComparator implements Comparator<Order> {

	@Override
	public int compare(Order o1, Order o2) {
		int order = Integer.valueOf(o1.getOrder()).compareTo(Integer.valueOf(o2.getOrder()));
		return -order;
	}
}
