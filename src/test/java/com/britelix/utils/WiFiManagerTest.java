/*
 * Runs WiFiManager's static helpers against Robolectric's WifiManager and ConnectivityManager
 * shadows. Each case sets state on a shadow, calls the helper, and reads back either its answer or
 * the configuration it registered. The shadow's last enabled network gives the id of what an add
 * call created, and that id is then used to inspect or confirm removal of the configuration.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WiFiManagerTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * This is the same system WifiManager the helpers reach through the context, so settings made
	 * on its shadow are what they see.
	 */
	private final WifiManager mWifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	private final ShadowWifiManager mShadowWifi = shadowOf(mWifi);

	/**
	 * Builds a scan entry with only SSID set, which is enough for the prefix match in
	 * addLikeWiFiNetwork.
	 */
	private static ScanResult scanResult(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		return result;
	}

	/** 打开/关闭 Wi-Fi 和连接状态 */
	@Test
	public void wifiStateAndConnection() throws Exception {
		// Wi-Fi is closed first so the open call that follows is seen to switch the state rather
		// than just keep it.
		WiFiManager.closeWiFi(mContext);
		assertFalse(WiFiManager.isWiFiEnabled(mContext));
		WiFiManager.openWiFi(mContext);
		assertTrue(WiFiManager.isWiFiEnabled(mContext));

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active network and the TYPE_WIFI entry are cleared, since the two checks below
		// may read either.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(WiFiManager.isNetworkAvailable(mContext));
		assertFalse(WiFiManager.isWiFiConnected(mContext));
		// Setting a connected Wi-Fi NetworkInfo as both the active network and the TYPE_WIFI entry
		// makes both checks true.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		assertTrue(WiFiManager.isNetworkAvailable(mContext));
		assertTrue(WiFiManager.isWiFiConnected(mContext));

		// 连接的 SSID 不带引号, 地址是点分格式
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("TWZ_DVR_01");
		// The address is given as an InetAddress and must come back as dotted text.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.25.3"));
		mShadowWifi.setConnectionInfo(info);
		assertEquals("TWZ_DVR_01", WiFiManager.getSSID(mContext));
		assertEquals("192.168.25.3", WiFiManager.getWiFiIpAddress(mContext));
	}

	/** 连接记录仪的 Wi-Fi (WPA), 再删除 */
	@Test
	public void addAndRemoveNetwork() {
		assertTrue(WiFiManager.addWiFiNetwork(mContext, "TWZ_DVR_01", "123456789",
				WiFiManager.WifiSecurityType.WIFICIPHER_WPA));
		// The pair's first value is the network id the helper enabled.
		int id = mShadowWifi.getLastEnabledNetwork().first;
		WifiConfiguration config = mShadowWifi.getWifiConfiguration(id);
		// WifiConfiguration expects SSID and key in double quotes, so the helper must add them
		// around the plain values it received.
		assertEquals("\"TWZ_DVR_01\"", config.SSID);
		assertEquals("\"123456789\"", config.preSharedKey);
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		// Takes no SSID, yet it must remove the configuration created above.
		WiFiManager.removeWiFiNetwork(mContext);
		assertNull(mShadowWifi.getWifiConfiguration(id));
	}

	/** UCam: 连接扫描到的第一个名称以 sica_camap 开头的开放 Wi-Fi */
	@Test
	public void addLikeNetworkPicksScannedPrefix() {
		// Only the second entry starts with the prefix, and the chosen SSID is the full scanned
		// name, suffix included.
		mShadowWifi.setScanResults(Arrays.asList(scanResult("home"), scanResult("sica_camap_7F")));
		assertTrue(WiFiManager.addLikeWiFiNetwork(mContext, "sica_camap", "12345678",
				WiFiManager.WifiSecurityType.WIFICIPHER_NOPASS));
		WifiConfiguration config = mShadowWifi.getWifiConfiguration(mShadowWifi.getLastEnabledNetwork().first);
		assertEquals("\"sica_camap_7F\"", config.SSID);
		// With the no-password type the configuration allows key management NONE.
		assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		// When no scanned name matches the prefix, nothing is added and the call returns false.
		mShadowWifi.setScanResults(Arrays.asList(scanResult("home")));
		assertFalse(WiFiManager.addLikeWiFiNetwork(mContext, "sica_camap", "12345678",
				WiFiManager.WifiSecurityType.WIFICIPHER_NOPASS));
	}
}
