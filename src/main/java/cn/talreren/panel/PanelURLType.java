/*
 * Protocols accepted in panel urls; ZOOKEEPER is written as zk.
 */
package cn.talreren.panel;

/**
 * protocols of panel urls
 */
public enum PanelURLType {
	ZOOKEEPER("zk");

	private final String value;

	PanelURLType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
