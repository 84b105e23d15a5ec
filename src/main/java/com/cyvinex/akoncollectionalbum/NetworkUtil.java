package com.cyvinex.akoncollectionalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks made before a download starts.
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * @return true while some network interface other than loopback is up, false otherwise or
	 * 		when the interfaces can't be read
	 */
	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as no network.
			while ((interfaces != null) && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// An interface that is up only means one is configured, not that it reaches the
				// internet.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
