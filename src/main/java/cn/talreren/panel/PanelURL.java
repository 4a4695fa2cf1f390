package cn.talreren.panel;

/**
 * url of a panel config: protocol://path, or a path that the panel completes with its default protocol and prefix
 */
public class PanelURL {

	private final String url;

	public PanelURL(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return url;
	}
}
