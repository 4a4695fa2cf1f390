package cn.talreren.panel.listener;

/**
 * listener of the nodes under one panel url
 */
public interface PanelTreeChangeListener {

	enum EventType {
		ADDED, UPDATED, REMOVED
	}

	String getName();

	void onTreeChanged(EventType type, String path, String data);
}
