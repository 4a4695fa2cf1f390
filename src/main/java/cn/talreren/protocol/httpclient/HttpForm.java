/*
 * Holds the settings of one HTTP request: whether it is a GET, its headers, an optional body and a
 * directory for downloaded files, all read and set through plain accessors with no checks.
 */
package cn.talreren.protocol.httpclient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link HttpForm} is a http form abstract.
 *
 */
public class HttpForm {

	public static final String KEY_FORM = "__HttpForm__";

	private boolean httpGetOrNot = false;

	private String downloadedFileStoreDir = null;

	/**
	 * getHeader returns this map itself, so a caller's changes reach the form; being a
	 * ConcurrentHashMap, it rejects null names and values.
	 */
	private ConcurrentHashMap<String, String> header = new ConcurrentHashMap<String, String>();

	private HttpFormBody formBody = null;

	public HttpForm(){

	}

	public HttpForm(HttpFormBody formBody){
		this.formBody = formBody;
	}

	public HttpFormBody getFormBody(){
		return formBody;
	}

	public void setHttpGetOrNot(boolean httpGetOrNot){
		this.httpGetOrNot = httpGetOrNot;
	}

	public boolean isHttpGetOrNot(){
		return httpGetOrNot;
	}

	public void setHeader(String name, String value){
		this.header.put(name, value);
	}

	public ConcurrentHashMap<String, String> getHeader(){
		return header;
	}

	public String getDownloadedFileStoreDir(){
		return downloadedFileStoreDir;
	}

	public void setDownloadedFileStoreDir(String downloadedFileStoreDir){
		this.downloadedFileStoreDir = downloadedFileStoreDir;
	}
}
