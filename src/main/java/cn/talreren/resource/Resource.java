package cn.talreren.resource;

/**
 * a resource read from or written to the resource manager
 */
public interface Resource<T> {

	ResourceURL getURL();

	/**
	 * The content. It may be null, as for a missing zk node.
	 */
	T get();
}
