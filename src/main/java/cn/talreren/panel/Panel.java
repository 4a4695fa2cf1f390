package cn.talreren.panel;

import cn.talreren.common.Lifecycle;
import cn.talreren.exception.LOException;
import cn.talreren.panel.listener.PanelChangeListener;
import cn.talreren.panel.listener.PanelTreeChangeListener;

import java.nio.charset.Charset;

/**
 * Content store addressed by PanelURL, with reads, writes, deletion, existence checks and change
 * notification. Content listeners are identified by name per URL, so removal takes only the name.
 * Tree listeners are removed by passing the listener itself. The Lifecycle methods govern when the
 * store is usable. Methods without a Charset use the panel's default charset.
 */
public interface Panel extends Lifecycle{

	/**
	 * get content of url,the url content will be decoded by panel default charset(UTF-8)
	 * @param @param url
	 * @param @return
	 * @param @throws LOException String
	 */
	String get(PanelURL url) throws LOException;
	
	/**
	 * get content of url,the url content will be decoded by given charset
	 * @param @param url
	 * @param @param charset
	 * @param @return
	 * @param @throws LOException String
	 */
	String get(PanelURL url, Charset charset) throws LOException;
	
	/**
	 * set content of url,the value will be encoded by panel default charset(UTF-8)
	 * @param @param url
	 * @param @param value
	 * @param @throws LOException void
	 */
	void set(PanelURL url, String value) throws LOException;
	
	/**
	 * set content of url,the value will be encoded by given charset
	 * @param @param url
	 * @param @param value
	 * @param @param charset
	 * @param @throws LOException void
	 */
	void set(PanelURL url, String value, Charset charset) throws LOException;
	
	/**
	 * add content of url,the value will be encoded by panel default charset(UTF-8)
	 * @param @param url
	 * @param @param value
	 * @param @throws LOException void
	 */
	void add(PanelURL url, String value) throws LOException;
	
	/**
	 * add content of url,the value will be encoded by given charset
	 * @param @param url
	 * @param @param value
	 * @param @param charset
	 * @param @throws LOException void
	 */
	void add(PanelURL url, String value, Charset charset) throws LOException;
	
	/**
	 * delete node of url
	 * @param @param url
	 * @param @return
	 * @param @throws LOException boolean
	 */
	boolean delete(PanelURL url) throws LOException;
	
	/**
	 * whether exists(url)
	 * @param @param url
	 * @param @return
	 * @param @throws LOException boolean true if exists
	 */
	boolean exist(PanelURL url) throws LOException;
	
	/**
	 * add url content change listeners
	 * @param @param url
	 * @param @param listener
	 * @param @throws LOException void
	 */
	void addConfigChangeListener(PanelURL url, PanelChangeListener listener) throws LOException;
	
	/**
	 * remove url content change listener by listener name
	 * @param @param url
	 * @param @param listenerName
	 * @param @throws LOException void
	 */
	void removeConfigChangeListener(PanelURL url, String listenerName) throws LOException;
	
	/**
	 * add url tree change listener
	 * @param @param url
	 * @param @param listener
	 * @param @throws LOException void
	 */
	void addTreeChangeListener(PanelURL url, PanelTreeChangeListener listener) throws LOException;
	
	/**
	 * remove url tree change listener
	 * @param @param url
	 * @param @param listener
	 * @param @throws LOException void
	 */
	void removeTreeChangeListener(PanelURL url, PanelTreeChangeListener listener) throws LOException;
}
