/*
 * Immutable pair of a content kind string, such as the IS_ constants, and an optional file name.
 * The one-argument constructor leaves the file name null, which fits the string and empty kinds.
 */
package cn.talreren.protocol.httpclient;

/**
 * HTTP 应答内容的类型：字符串、空、附件或文件，附件和文件带文件名
 */
public class HttpResponseContentType {

	public static final String IS_STRING = "string";

	public static final String IS_EMPTY = "empty";

	public static final String IS_ATTACHEMENT = "attachement";

	public static final String IS_FILE = "file";

	private final String contentType;

	private final String fileName;

	public HttpResponseContentType(String contentType) {
		this(contentType, null);
	}

	public HttpResponseContentType(String contentType, String fileName) {
		// Neither value is checked: any kind string is accepted, and a file name may be null for
		// any kind.
		this.contentType = contentType;
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileName() {
		return fileName;
	}

	@Override
	public String toString() {
		return "HttpResponseContentType [contentType=" + contentType + ", fileName=" + fileName + "]";
	}
}
