package cn.talreren.panel.listener;

/**
 * listener of the content of one panel url, known by its name
 */
public interface PanelChangeListener {

	String getName();

	void onContentChanged(String content);
}
