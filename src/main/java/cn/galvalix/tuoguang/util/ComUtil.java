/*
 * Static helpers that collect device details for network use: a local IPv4 address, last-known
 * coordinates and a free UDP port number. getIp combines the two address lookups, trying the Wi-Fi
 * address first and the network interfaces second. initLocation first uses coordinates cached on
 * MainApplication and only queries the LocationManager when they are missing.
 */
package cn.galvalix.tuoguang.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.galvalix.tuoguang.main.MainApplication;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ComUtil {

	/**
	 * Returns the first IPv4 address that is not a loopback address, in the order the interfaces
	 * and their addresses are enumerated; it returns null when there is none or when listing the
	 * interfaces throws SocketException.
	 */
	public static String getLocalIPAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static String getLocalIpAddressWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// 获取32位整型IP地址
		int ipAddress = wifiInfo.getIpAddress();
		// 0: no Wi-Fi address (e.g. on mobile data), so getIp falls back to the interfaces
		if (ipAddress == 0) {
			return null;
		}

		// The integer keeps the first octet in its lowest byte, so 0x0101A8C0 becomes 192.168.1.1.
		return String.format("%d.%d.%d.%d", (ipAddress & 0xff),
				(ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
	}

	/**
	 * Always returns two strings, latitude then longitude: the cached MainApplication values, else
	 * the network provider's last fix, else the GPS provider's last fix, else "-1" for both.
	 */
	public static String[] initLocation(Context context) {
		String[] tude = new String[2];
		if (MainApplication.getInstance().latitude != null
				&& MainApplication.getInstance().lontitude != null) {
			tude[0] = MainApplication.getInstance().latitude;
			tude[1] = MainApplication.getInstance().lontitude;
			return tude;
		}

		LocationManager location = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		String prov = LocationManager.NETWORK_PROVIDER;
		Location loc = location.getLastKnownLocation(prov);
		if (loc != null) {
			tude[0] = loc.getLatitude() + "";
			tude[1] = loc.getLongitude() + "";
			return tude;
		} else {
			prov = LocationManager.GPS_PROVIDER;
			loc = location.getLastKnownLocation(prov);
			if (loc == null) {
				tude[0] = "-1";
				tude[1] = "-1";
			} else {
				tude[0] = loc.getLatitude() + "";
				tude[1] = loc.getLongitude() + "";
			}
		}

		return tude;
	}

	public static String getIp(Context context) {
		String wifiip = getLocalIpAddressWifi(context);
		String interfaceip = getLocalIPAddress();
		String ip = "0.0.0.0";
		if (wifiip != null) {
			ip = wifiip;
		} else if (interfaceip != null) {
			ip = interfaceip;
		}
		return ip;
	}

	public static String getPort() {

		String port = "10010";

		try {
			// Port 0 makes the system pick any free port; the socket is closed before returning,
			// so the number is only known to be free at that moment, and "10010" is returned if
			// binding fails.
			DatagramSocket socket = new DatagramSocket(0);
			port = socket.getLocalPort() + "";
			socket.close();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return port;
	}

}
