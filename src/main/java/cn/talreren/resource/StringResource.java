/*
 * Resource whose content is a fixed string supplied with its URL at construction and returned
 * unchanged by get.
 */
package cn.talreren.resource;

public class StringResource implements Resource<String> {

	private final ResourceURL url;

	private final String content;

	public StringResource(ResourceURL url, String content) {
		this.url = url;
		this.content = content;
	}

	@Override
	public ResourceURL getURL() {
		return url;
	}

	@Override
	public String get() {
		return content;
	}
}
