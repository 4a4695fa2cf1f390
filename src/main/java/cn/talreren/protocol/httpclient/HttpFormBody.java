/*
 * Keeps a request body as a string, as name-value pairs, or as files with comments, plus a type
 * tag naming the current shape. Each setter changes the tag and the content together under one
 * lock. getContent reads them without the lock and returns the content that matches the tag,
 * building a new map for files.
 */
package cn.talreren.protocol.httpclient;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link HttpFormBody} is a http form body abstract.
 *
 */
public class HttpFormBody {

	public static String TYPE_STRING = "STRING";

	public static String TYPE_NAME_VALUE_PAIR = "NameValuePair";

	public static String TYPE_FILE = "File";

	public static String KEY_TYPE_FILE_FILES = "__Files__";

	public static String KEY_TYPE_FILE_COMMENTS = "__Comments__";

	/**
	 * A new body is of string type with null content, so getContent returns null until a setter
	 * runs.
	 */
	private String contentType = TYPE_STRING;

	private String content_String = null;

	private Map<String, String> content_NameValuePair = null;

	private Map<String, File> content_File = null;

	private ReentrantLock lock = new ReentrantLock();

	public void setContent4String(String content){
		try{
			lock.lock();
			contentType = TYPE_STRING;
			content_String = content;
		} finally{
			lock.unlock();
		}
	}

	public void setContent4NameValuePair(Map<String, String> content){
		try{
			lock.lock();
			contentType = TYPE_NAME_VALUE_PAIR;
			content_NameValuePair = content;
		} finally{
			lock.unlock();
		}
	}

	public void setContent4File(Map<String, File> files, Map<String, String> comments){
		try{
			lock.lock();
			contentType = TYPE_FILE;
			content_File = files;
			// File comments share the name-value field, so setting either shape replaces the
			// other's pairs.
			content_NameValuePair = comments;
		} finally{
			lock.unlock();
		}
	}

	public Object getContent(){
		if(contentType.equals(TYPE_STRING)){
			return content_String;
		} else if(contentType.equals(TYPE_NAME_VALUE_PAIR)){
			return content_NameValuePair;
		} else{
			// With files set and comments null, the map holds only the __Files__ key; with both
			// null it is empty.
			ConcurrentHashMap<String, Object> multipart = new ConcurrentHashMap<String, Object>();
			// ConcurrentHashMap holds no null: a missing part is left out
			if(content_File != null){
				multipart.put(KEY_TYPE_FILE_FILES, content_File);
			}
			if(content_NameValuePair != null){
				multipart.put(KEY_TYPE_FILE_COMMENTS, content_NameValuePair);
			}

			return multipart;
		}
	}

	public String getContentType(){
		return contentType;
	}
}
