/*
 * Static helpers for the local host. They give its address and its name, with the loopback address
 * as the fallback, and probe whether a local port can still be bound.
 */
package cn.talreren.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

public class LONetUtil {

	/**
	 * 本机 IP，无法解析本机名时为回环地址
	 */
	public static String getLocalHost() {
		return localHost().getHostAddress();
	}

	public static String getLocalHostName() {
		return localHost().getHostName();
	}

	private static InetAddress localHost() {
		try {
			return InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	/**
	 * 本机端口是否已被占用
	 */
	public static boolean isLocalPortUsing(int port) {
		// Any bind failure reports true, not only a port held by someone else; on success the
		// socket closes at once.
		try (ServerSocket socket = new ServerSocket(port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}
}
