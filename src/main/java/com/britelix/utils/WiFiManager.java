/*
 * Static helpers around the system Wi-Fi and hotspot: state queries and switches, addresses,
 * scanning, joining one network, and a table of the devices on the hotspot. Hotspot queries that
 * throw on systems lacking them are caught and give false, null or "". Two pieces of state are
 * shared across calls: sNetworkId, the one network this class added, which addWiFiNetwork replaces
 * and removeWiFiNetwork drops; and sHotIpList, rebuilt by updateHotIpList from the ARP table and
 * read as a copy by getHotIpList, both under its lock. AP_INTERFACES name prefixes pick the
 * hotspot interface for the address, the MAC and the ARP filter.
 */
package com.britelix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Wi-Fi 和热点: 状态, 连接设备的 Wi-Fi, 热点上的设备列表 (mac -> ip).
 */
public class WiFiManager {

	/**
	 * NOPASS builds an open network; WPA sets a pre-shared key.
	 */
	public enum WifiSecurityType {
		WIFICIPHER_NOPASS, WIFICIPHER_WPA
	}

	/** 热点的网络接口名 */
	private static final String[] AP_INTERFACES = {"ap", "swlan", "softap", "wlan1"};

	/**
	 * Lowercase MAC to IPv4 of the hotspot's clients, only touched while holding its own lock.
	 */
	private static final HashMap<String, String> sHotIpList = new HashMap<>();
	/**
	 * -1 means this class has no added network; otherwise it holds the id returned by addNetwork.
	 */
	private static int sNetworkId = -1;

	private static WifiManager getWifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isWiFiEnabled(Context context) {
		return getWifiManager(context).isWifiEnabled();
	}

	public static void openWiFi(Context context) {
		getWifiManager(context).setWifiEnabled(true);
	}

	public static void closeWiFi(Context context) {
		getWifiManager(context).setWifiEnabled(false);
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWiFiApEnabled(Context context) {
		try {
			return getWifiManager(context).isWifiApEnabled();
		} catch (Exception e) {
			// 系统不提供热点状态
			return false;
		}
	}

	/** 开启热点 (只有旧系统允许应用开启, 新系统由调用者打开设置界面) */
	public static void setWiFiApEnabled(Context context) {
		setWiFiAp(context, true);
	}

	public static void closeWiFiAp(Context context) {
		setWiFiAp(context, false);
	}

	private static void setWiFiAp(Context context, boolean enabled) {
		try {
			WifiManager wm = getWifiManager(context);
			// A null configuration is passed, so only the switch changes; failures are only
			// printed.
			wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
					.invoke(wm, null, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getWiFiApSSID(Context context) {
		WifiConfiguration config = getWiFiApConfiguration(context);
		return config == null || config.SSID == null ? "" : config.SSID;
	}

	public static String getWiFiApPassword(Context context) {
		WifiConfiguration config = getWiFiApConfiguration(context);
		return config == null || config.preSharedKey == null ? "" : config.preSharedKey;
	}

	private static WifiConfiguration getWiFiApConfiguration(Context context) {
		try {
			return getWifiManager(context).getWifiApConfiguration();
		} catch (Exception e) {
			return null;
		}
	}

	/** 当前连接的 Wi-Fi 名称, 未连接时为 "" */
	public static String getSSID(Context context) {
		WifiInfo info = getWifiManager(context).getConnectionInfo();
		// UNKNOWN_SSID comes back when there is no readable connection, and it is reported as "".
		if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
			return "";
		}
		String ssid = info.getSSID();
		// The system quotes SSIDs, so "\"Cam\"" becomes Cam; the length check keeps a lone quote
		// from reaching substring(1, 0), which would throw.
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/** DHCP 分配的地址, 没有时为 "" */
	public static String getIpAddress(Context context) {
		android.net.DhcpInfo info = getWifiManager(context).getDhcpInfo();
		return info == null ? "" : intToIp(info.ipAddress);
	}

	/** Wi-Fi 连接的地址, 没有时为 "" */
	public static String getWiFiIpAddress(Context context) {
		WifiInfo info = getWifiManager(context).getConnectionInfo();
		return info == null ? "" : intToIp(info.getIpAddress());
	}

	/** 热点的地址, 没有时为 "" */
	public static String getWiFiApIpAddress(Context context) {
		NetworkInterface ni = getApInterface();
		if (ni != null) {
			// The first IPv4 address wins; IPv6 addresses are skipped.
			for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
				if (addr instanceof Inet4Address) {
					return addr.getHostAddress();
				}
			}
		}
		return "";
	}

	/** 热点的 MAC 地址 (小写, 冒号分隔), 没有时为 "" */
	public static String getWiFiApMac() {
		try {
			NetworkInterface ni = getApInterface();
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				// Masking stops sign extension, so byte 0xAB prints as "ab" rather than a negative
				// value.
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static NetworkInterface getApInterface() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (String name : AP_INTERFACES) {
					// The first interface that is up and whose name starts with any prefix is
					// returned, in the system's enumeration order.
					if (ni.getName().startsWith(name) && ni.isUp()) {
						return ni;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String intToIp(int ip) {
		// 0 means no address, which is reported as "".
		if (ip == 0) {
			return "";
		}
		// The lowest byte holds the first octet, e.g. 0x0101A8C0 gives 192.168.1.1.
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public static void scanWifiList(Context context) {
		// Results arrive later; getWifiList returns whatever the system last collected.
		getWifiManager(context).startScan();
	}

	public static List<ScanResult> getWifiList(Context context) {
		List<ScanResult> list = getWifiManager(context).getScanResults();
		// Callers always get a list, empty when the system has none.
		return list == null ? new ArrayList<ScanResult>() : list;
	}

	/** 连接 Wi-Fi */
	public static boolean addWiFiNetwork(Context context, String ssid, String password, WifiSecurityType type) {
		WifiManager wm = getWifiManager(context);
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration expects the SSID and the key inside double quotes.
		config.SSID = "\"" + ssid + "\"";
		if (type == WifiSecurityType.WIFICIPHER_WPA) {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		// Drops the previous network first so sNetworkId only ever tracks one network.
		removeWiFiNetwork(context);
		sNetworkId = wm.addNetwork(config);
		// On failure sNetworkId stays negative, so a later removeWiFiNetwork does nothing.
		if (sNetworkId < 0) {
			return false;
		}
		// reconnect runs only if enableNetwork succeeded.
		return wm.enableNetwork(sNetworkId, true) && wm.reconnect();
	}

	/** 连接名称以 ssid 开头的 Wi-Fi (扫描列表中的第一个) */
	public static boolean addLikeWiFiNetwork(Context context, String ssid, String password, WifiSecurityType type) {
		for (ScanResult result : getWifiList(context)) {
			// The first scan result with the prefix wins and its full SSID is used, e.g. prefix
			// "Cam" joins "Cam_01"; an empty prefix matches any named network.
			if (result.SSID != null && result.SSID.startsWith(ssid)) {
				return addWiFiNetwork(context, result.SSID, password, type);
			}
		}
		return false;
	}

	/** 删除本类添加的 Wi-Fi */
	public static void removeWiFiNetwork(Context context) {
		// Only the network this class added is disabled and removed.
		if (sNetworkId >= 0) {
			WifiManager wm = getWifiManager(context);
			wm.disableNetwork(sNetworkId);
			wm.removeNetwork(sNetworkId);
			sNetworkId = -1;
		}
	}

	/** 热点上的设备 mac -> ip */
	public static HashMap<String, String> getHotIpList() {
		synchronized (sHotIpList) {
			// The copy lets callers iterate while updateHotIpList replaces the contents.
			return new HashMap<>(sHotIpList);
		}
	}

	/** 从 ARP 表读取热点上的设备 */
	public static void updateHotIpList() {
		HashMap<String, String> list = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
			String line = reader.readLine(); // 标题行
			while ((line = reader.readLine()) != null) {
				// IP address, HW type, Flags, HW address, Mask, Device
				String[] items = line.trim().split("\\s+");
				// Skips short lines, entries with flags 0x0 and entries with an all-zero MAC.
				if (items.length < 6 || "0x0".equals(items[2]) || "00:00:00:00:00:00".equals(items[3])) {
					continue;
				}
				for (String name : AP_INTERFACES) {
					if (items[5].startsWith(name)) {
						// The MAC is lowercased to match getWiFiApMac; when a MAC appears twice,
						// the later line's IP wins.
						list.put(items[3].toLowerCase(Locale.US), items[0]);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The table is built outside the lock and then swapped in, so readers never see it half
		// filled; after a read error, whatever was parsed still replaces the old table.
		synchronized (sHotIpList) {
			sHotIpList.clear();
			sHotIpList.putAll(list);
		}
	}

	public static void cleanHotIpList() {
		synchronized (sHotIpList) {
			sHotIpList.clear();
		}
	}
}
