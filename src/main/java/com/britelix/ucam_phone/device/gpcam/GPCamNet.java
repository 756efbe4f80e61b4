/*
 * Keeps a UDP listener on port 8080 running on a background HandlerThread. The listener turns each
 * "GPLUS" packet into an IP and MAC string pair and adds it to the CamWrapper device list. A
 * main-thread Handler runs "ip neigh" in a shell session every 10 seconds while the app is in the
 * foreground and the hotspot is on. The ACTION_UPDATE_EXECIP broadcast, once the receiver is
 * registered, forces an immediate run. Phone position comes from the platform LocationManager and
 * an AMap client, each started and stopped by its own add/remove pair. getGpsValue formats and
 * consumes the newest fix from either source.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.britelix.termexec.ShellTermSession;
import com.britelix.ucam_phone.MainApplication;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import generalplus.com.GPCamLib.CamWrapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class GPCamNet {
    private static final String TAG = "Hz-GPCamNet";
    /**
     * Size of the single receive buffer; a longer datagram is cut to its first 1024 bytes by
     * DatagramPacket.
     */
    private static final int MAX_DATA_PACKET_LENGTH = 1024;

    /**
     * When this broadcast reaches mWIFIReceiver, it queues an immediate "ip neigh" tick instead of
     * waiting for the next 10-second one.
     */
    public static final String ACTION_UPDATE_EXECIP = "com.britelix.ucam_phone.device.gpcam.ACTION_UPDATE_EXECIP";

    private Context mContext = null;

    /**
     * startDatagramServer creates the thread and its Handler together, and stopDatagramServer
     * clears all three; a null thread tells stopDatagramServer there is nothing to tear down.
     */
    private HandlerThread mDatagramServerThread = null;
    private Handler mDatagramServerHandler = null;
    private DatagramServerRunnable mDatagramServerRunnable = null;

    /**
     * Created only in startDatagramServer and only while the app is in the foreground with the
     * hotspot on; finished and set to null whenever those conditions fail or the server stops.
     */
    private ShellTermSession termSession;
    /**
     * Stops the receiver from being registered twice and stops unregisterReceiver being called on
     * a receiver that is not registered, which would throw IllegalArgumentException.
     */
    private boolean mbRegisterWiFiReceiver = false;
    private LocationManager mLocationManager = null;
    private Location mLastLocation = null;
    /**
     * True only after requestLocationUpdates was called with a real provider; getGpsValue reads
     * mLastLocation only when this is set.
     */
    private boolean mbAddGps = false;

    private AMapLocationClient mLocationClient = null;
    private AMapLocation mLastAMapLocation = null;
    private boolean mbAddAMapGps = false;

    private static final int HANDEL_UPDATE_EXECIP = 1;
    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that constructs
     * GPCamNet, and each tick runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDEL_UPDATE_EXECIP){
                // Dropping pending copies first means triggers from the receiver and from
                // startDatagramServer never stack up; at most one delayed tick is queued at a
                // time.
                mHandler.removeMessages(HANDEL_UPDATE_EXECIP);

                // If a condition fails, the session is finished and not recreated here; only
                // startDatagramServer builds a new one.
                if(MainApplication.isBackground == false && termSession != null && WiFiManager.isWiFiApEnabled(mContext)){
                    termSession.exec("ip neigh");
                }else{
                    if (termSession != null){
                        termSession.finish();
                        termSession = null;
                    }
                }

                // Reschedules even after the session is dropped, so ticks keep coming every 10
                // seconds until stopDatagramServer removes them.
                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_EXECIP,10*1000);
            }
        }
    };

    public GPCamNet(Context context) {
        mContext = context;
    }

    /**
     * When a server is running, this stops it and blocks the calling thread for one second before
     * starting again; otherwise it starts directly.
     */
    public void restartDatagramServer(){
        if(true == isDatagramServerRunning()){
            stopDatagramServer();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        startDatagramServer();
    }

    public void registerWiFiReceiver(){
        if (!mbRegisterWiFiReceiver){
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            localIntentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            localIntentFilter.addAction(GPCamNet.ACTION_UPDATE_EXECIP);
            mContext.registerReceiver(mWIFIReceiver, localIntentFilter);
            mbRegisterWiFiReceiver = true;
        }
    }

    public void unregisterWiFiReceiver(){
        if (mbRegisterWiFiReceiver){
            mContext.unregisterReceiver(mWIFIReceiver);
            mbRegisterWiFiReceiver = false;
        }
    }

    /**
     * Only the ACTION_UPDATE_EXECIP branch acts: it sends an immediate tick to mHandler.
     */
    final BroadcastReceiver mWIFIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("wifi_state", -1);
            } else if(ACTION_UPDATE_EXECIP.equals(action)){
                mHandler.sendEmptyMessage(HANDEL_UPDATE_EXECIP);
            }
        }
    };

    /**
     * Refreshes the shell session and restarts the tick loop before the network check. Because of
     * this order, the ticks run even when neither WiFi nor the hotspot is on, while the UDP server
     * is not started in that case.
     */
    public void startDatagramServer(){
        if(termSession != null && termSession.isRunning() == false) {
            termSession.finish();
            termSession = null;
        }
        if(termSession == null && MainApplication.isBackground == false && WiFiManager.isWiFiApEnabled(mContext)){
            termSession = new ShellTermSession(mContext);
        }
        mHandler.removeMessages(HANDEL_UPDATE_EXECIP);
        mHandler.sendEmptyMessage(HANDEL_UPDATE_EXECIP);
        if (!WiFiManager.isWiFiEnabled(mContext) && !WiFiManager.isWiFiApEnabled(mContext)){
            return;
        }

        // A runnable that is already receiving is kept, so no second socket tries to bind port
        // 8080.
        if (mDatagramServerRunnable != null && mDatagramServerRunnable.isRunning()){
            return;
        }

        // The thread is reused across starts until stopDatagramServer quits it; run() occupies it
        // for as long as the receive loop lasts.
        if(mDatagramServerThread == null) {
            mDatagramServerThread = new HandlerThread("DatagramServerHandlerThread");
            mDatagramServerThread.start();
            mDatagramServerHandler = new Handler(mDatagramServerThread.getLooper());
        }

        mDatagramServerRunnable = new DatagramServerRunnable();
        mDatagramServerHandler.post(mDatagramServerRunnable);
        Log.e(TAG,"startDatagramServer");
    }

    public boolean isDatagramServerRunning(){
        if(mDatagramServerRunnable != null && mDatagramServerRunnable.isRunning()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Shuts down the shell session and the tick loop even when no server thread exists.
     */
    public void stopDatagramServer(){
        if (termSession != null){
            termSession.finish();
        }
        termSession = null;
        mHandler.removeMessages(HANDEL_UPDATE_EXECIP);

        if(mDatagramServerThread == null)
            return;

        // Closing the socket makes a blocked receive throw, which ends the loop; removeCallbacks
        // drops the runnable if it has not started yet.
        mDatagramServerRunnable.close();
        mDatagramServerHandler.removeCallbacks(mDatagramServerRunnable);

        mDatagramServerThread.quit();
        mDatagramServerThread = null;
        mDatagramServerHandler = null;
        mDatagramServerRunnable = null;
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Null updates are ignored, so the previous fix stays available.
            if(location == null)
                return;

            mLastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * getBestProvider(criteria, true) returns only enabled providers, so the toast warns about GPS
     * but a different provider can still be chosen. The last known fix seeds mLastLocation so
     * getGpsValue has data before the first update. Updates arrive every 2 s with no minimum
     * distance. With no provider the flag stays false and a later call retries.
     */
    public void addGpsLocation(){
        if (mbAddGps)
            return;

        if (mLocationManager == null)
            mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(mContext, "gps not open", Toast.LENGTH_SHORT).show();
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); //设置定位精度
        criteria.setAltitudeRequired(true);           //设置设置是否要求海拔
        criteria.setBearingRequired(true);            //设置设置是否要求方向
        criteria.setSpeedRequired(true);              //设置设置是否要求速度
        criteria.setSpeedAccuracy(Criteria.ACCURACY_MEDIUM);// 设置速度信息的精度
        criteria.setCostAllowed(true); //设置是否允许运营商收费
        criteria.setPowerRequirement(Criteria.POWER_LOW);  //设置对电源的需求
        String bestLocationProvider = mLocationManager.getBestProvider(criteria, true);

        if (!TextUtils.isEmpty(bestLocationProvider)) {
            mLastLocation = mLocationManager.getLastKnownLocation(bestLocationProvider);
            mLocationManager.requestLocationUpdates(bestLocationProvider, 2 * 1000, 0f, mLocationListener);
            mbAddGps = true;
        } else {
            mbAddGps = false;
            Log.e(TAG, "location provider is null");
        }
    }

    public void removeGpsLocation(){
        if (mbAddGps) {
            mLocationManager.removeUpdates(mLocationListener);
            mbAddGps = false;
        }
    }

    /**
     * Prefers the AMap fix and falls back to the platform fix. Each source's fix is set to null
     * once read, so a repeat call before new updates returns the default. Speed goes from m/s to
     * km/h and is rounded up: 2.6 m/s gives 9.36, which becomes 10.
     */
    public String getGpsValue(){
        String strGps = null;
        double kmh;
        double lat;
        double alt;
        if (mbAddAMapGps && mLastAMapLocation!=null){
            kmh = mLastAMapLocation.getSpeed()*3.6d;
            lat = mLastAMapLocation.getLatitude();
            // Here alt holds the longitude, which is passed to changeLon.
            alt = mLastAMapLocation.getLongitude();

            // A fix at exactly 0,0 counts as no fix, but it is still consumed on the next line.
            if (lat != 0 || alt != 0)
                strGps = MainUtils.changeLon(alt) + " " + MainUtils.changeLat(lat) + " " + (int)Math.ceil(kmh);
            mLastAMapLocation = null;
        }

        if (TextUtils.isEmpty(strGps) && mbAddGps && null != mLastLocation){
            kmh = mLastLocation.getSpeed()*3.6d;
           lat = mLastLocation.getLatitude();
           alt = mLastLocation.getLongitude();

            if (lat != 0 || alt != 0)
                strGps = MainUtils.changeLon(alt) + " " + MainUtils.changeLat(lat) + " " + (int)Math.ceil(kmh);
            mLastLocation = null;
        }
        // Used when neither source gave a usable fix.
        if (TextUtils.isEmpty(strGps)){
            strGps = "E000.00.00 N00.00.00 0";
        }
        return strGps;
    }

    /**
     * Builds the client once: high-accuracy mode, a 2 s interval, no cache. The listener stores
     * every callback's location without checking it.
     */
    public void addAMapLocation(){
        if (mbAddAMapGps)
            return;

        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(mContext);
        }
        //设置定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // 高精度算法
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 定位间隔2秒
        mLocationOption.setInterval(2000);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //关闭缓存机制
        mLocationOption.setLocationCacheEnable(false);

        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //给定位客户端对象设置定位监听
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                mLastAMapLocation = aMapLocation;
            }
        });

        //启动定位
        mLocationClient.startLocation();

        mbAddAMapGps = true;
    }

    /**
     * onDestroy and then null, so the next addAMapLocation builds a fresh client.
     */
    public void removeAMapLocation(){
        if (mbAddAMapGps) {
            mLocationClient.onDestroy();
            mLocationClient = null;
            mbAddAMapGps = false;
        }
    }

    /**
     * run() executes on the server thread while close() and isRunning() are called from others,
     * hence the volatile fields.
     */
    class DatagramServerRunnable implements Runnable {
        volatile DatagramSocket mDatagramSocket = null;
        private volatile boolean mbDatagramServerExitFlag = false;
        private volatile boolean mbDatagramServerRunning = false;

        @Override
        public void run() {
            byte[] lmessage = new byte[MAX_DATA_PACKET_LENGTH];
            DatagramPacket dp = null;

            //0、清除设备列表
            CamWrapper.getComWrapperInstance().clearDeviceList();

            try {
                // The 6-second timeout wakes receive regularly, so the exit flag is checked even
                // when no packets arrive.
                mDatagramSocket = new DatagramSocket(8080);
                mDatagramSocket.setReuseAddress(true);
                mDatagramSocket.setSoTimeout(6000);
                dp = new DatagramPacket(lmessage, lmessage.length);

                while (!mbDatagramServerExitFlag) {
                    // Set inside the loop, so isRunning turns true only once the socket is bound.
                    mbDatagramServerRunning = true;
                    try {
                        mDatagramSocket.receive(dp);
                    } catch(SocketTimeoutException e){
                        // A timeout just loops; any other error, including the SocketException
                        // from close(), ends the loop.
                        continue;
                    } catch(Exception e){
                        e.printStackTrace();
                        Log.d(TAG,"recv msg error");
                        break;
                    }
                    byte[] message = dp.getData();
                    // Packet layout: bytes 0-4 "GPLUS", bytes 5-8 IPv4, bytes 9-14 MAC. A device
                    // is added only when the length is at least 15.
                    if( message != null && dp.getLength() > 9 ) {
                        if (message[0] == 'G' && message[1] == 'P' &&
                                message[2] == 'L' && message[3] == 'U' && message[4] == 'S') {
                            if( dp.getLength() > 14 ){
                                // 保存给GW发udp广包的设备的ip和MAC
                                int ip_1 = message[5] & 0xff;
                                int ip_2 = message[6] & 0xff;
                                int ip_3 = message[7] & 0xff;
                                int ip_4 = message[8] & 0xff;
                                int mac_1 = message[9] & 0xff;
                                int mac_2 = message[10] & 0xff;
                                int mac_3 = message[11] & 0xff;
                                int mac_4 = message[12] & 0xff;
                                int mac_5 = message[13] & 0xff;
                                int mac_6 = message[14] & 0xff;
                                String strIP = String.format("%d.%d.%d.%d", ip_1, ip_2, ip_3, ip_4);
                                String strMAC = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                                        mac_1, mac_2, mac_3, mac_4, mac_5, mac_6);
                                // 添加广播搜索到的设备
                                CamWrapper.getComWrapperInstance().addToDeviceList(strMAC, strIP);
                            }
                        }
                    }
                }
                // Closes the socket itself when the loop ended for a reason other than close().
                if(!mDatagramSocket.isClosed())
                    mDatagramSocket.close();
                mDatagramSocket = null;
            } catch (SocketException e) {
                e.printStackTrace();
            }
            mbDatagramServerRunning = false;
        }

        public boolean isRunning(){
            return mbDatagramServerRunning;
        }

        /**
         * Closing the socket after setting the flag unblocks receive at once instead of waiting
         * for the 6-second timeout.
         */
        public void close(){
            mbDatagramServerExitFlag = true;
            if (mDatagramSocket != null && !mDatagramSocket.isClosed())
                mDatagramSocket.close();
        }
    };
}
