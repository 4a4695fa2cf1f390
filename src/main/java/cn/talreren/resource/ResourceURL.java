/*
 * Splits a resource URL at its first "://" into scheme and path, and keeps the original string for
 * toString.
 */
package cn.talreren.resource;

/**
 * url of a resource: scheme://path, e.g. classpath://a/b/c.xml or zk://a/b/c.properties
 */
public class ResourceURL {
	public static final String SCHEME_SPLITER = "://";

	private final String url;

	private final String scheme;

	private final String path;

	public ResourceURL(String url) {
		int index = url == null ? -1 : url.indexOf(SCHEME_SPLITER);
		if (index <= 0) {
			throw new IllegalArgumentException("invalid resource url:" + url + ", expected scheme://path");
		}
		this.url = url;
		this.scheme = url.substring(0, index);
		this.path = url.substring(index + SCHEME_SPLITER.length());
	}

	public String getScheme() {
		return scheme;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return url;
	}
}
