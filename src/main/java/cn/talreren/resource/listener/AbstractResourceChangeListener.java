package cn.talreren.resource.listener;

/**
 * listener of the content of one resource, removed by its name
 */
public abstract class AbstractResourceChangeListener<T> {

	public abstract void onResourceChanged(T value);

	public abstract String getName();

	/**
	 * the listener runs with this class loader as the thread's context class loader
	 */
	public abstract ClassLoader getListenerClassLoader();
}
