/*
 * Sorts Order objects descending by getOrder, so orders 1 and 5 give 5 first.
 */
package cn.talreren.service;

import java.util.Comparator;

public final class OrderReversedComparator implements Comparator<Order> {

	@Override
	public int compare(Order o1, Order o2) {
		return -Integer.compare(o1.getOrder(), o2.getOrder());
	}
}
