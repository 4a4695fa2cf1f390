package cn.talreren.resource.listener;

/**
 * listener of the nodes under a resource path
 */
public interface TreeResourceChangeListener<T> {

	enum EventType {
		ADDED, UPDATED, REMOVED
	}

	void onResourceChanged(EventType type, String path, T data);

	String getName();
}
