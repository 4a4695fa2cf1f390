package cn.talreren.resource.listener;

public abstract class AbstractTreeResourceChangeListener<T> implements TreeResourceChangeListener<T> {

	/**
	 * the listener runs with this class loader as the thread's context class loader
	 */
	public abstract ClassLoader getListenerClassLoader();
}
