/*
 * Mutable holder with no validation, filled through setters. Nothing ties the two content fields
 * to the content type, so readers should check getContentType before choosing content_String or
 * content_File.
 */
package cn.talreren.protocol.httpclient;

import java.io.File;
import java.util.Map;

/**
 * HttpServiceClient 的应答模型：状态码、内容类型、全部 header，以及字符串内容或下载的文件
 */
public class HttpResponseDTO {

	/**
	 * Stays 0 until setStatusCode is called.
	 */
	private int statusCode;

	private HttpResponseContentType contentType;

	/**
	 * Each header name maps to one String, so a header repeated in a response can keep only one
	 * value here.
	 */
	private Map<String, String> allHeaders;

	private String content_String;

	private File content_File;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public HttpResponseContentType getContentType() {
		return contentType;
	}

	public void setContentType(HttpResponseContentType contentType) {
		this.contentType = contentType;
	}

	public Map<String, String> getAllHeaders() {
		return allHeaders;
	}

	public void setAllHeaders(Map<String, String> allHeaders) {
		// Stores the map by reference, not as a copy.
		this.allHeaders = allHeaders;
	}

	public String getContent_String() {
		return content_String;
	}

	public void setContent_String(String content_String) {
		this.content_String = content_String;
	}

	public File getContent_File() {
		return content_File;
	}

	public void setContent_File(File content_File) {
		this.content_File = content_File;
	}

	@Override
	public String toString() {
		// Includes the full string content, which can make log lines long.
		return "HttpResponseDTO [statusCode=" + statusCode + ", contentType=" + contentType + ", allHeaders=" + allHeaders
				+ ", content_String=" + content_String + ", content_File=" + content_File + "]";
	}
}
