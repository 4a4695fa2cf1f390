/*
 * Supplies the integer key by which filters and handlers are sorted.
 */
package cn.talreren.service;

public interface Order {

	public abstract int getOrder();

}
