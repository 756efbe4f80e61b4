/*
 * Runs as a bound and started Android service that keeps the phone linked to one of two camera
 * kinds and checks for app and camera firmware updates. A Handler drives the work: self-reposting
 * messages poll the GPCam connection every 15 seconds and send GPS every 2 seconds, while update
 * checks run on short-lived worker threads that post UI results back through the same Handler. The
 * stored device mode picks which side onStartCommand starts, and the two switch methods tear one
 * side down before starting the other. A ConnectThread finds a bound camera's IP, pings it,
 * connects and waits for status 2, and the status callback decodes device state bits into static
 * CamWrapper fields and resets the GPS send counter.
 */
package com.britelix.ucam_phone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.AppUpdateActivity;
import com.britelix.ucam_phone.MainApplication;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.device.gpcam.GPCamBindPreference;
import com.britelix.ucam_phone.device.gpcam.GPCamNet;
import com.britelix.ucam_phone.device.gpcam.GPFWUpgradeActivity;
import com.britelix.ucam_phone.device.ucam.UCamNet;
import com.britelix.utils.AppPreference;
import com.britelix.utils.AppUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class DeviceService extends Service {
	/**
	 * Broadcast action sent at the end of each ConnectThread run that gets past its early-return
	 * checks, whether or not the connection succeeded.
	 */
	public static final String DEVICE_UPDATE = "com.britelix.carcamera.ucam_phone.UPDATE_DEVICE";
	
	/**
	 * Handler message codes; HANDLE_CHECK_GPCAM and HANDEL_UPDATE_GPS re-post themselves, so each
	 * forms a repeating loop until its messages are removed.
	 */
	private static final int HANDLE_UPDATE_APP = 1;
	private static final int HANDLE_UPDATE_GPCAM = 2;
    private static final int HANDLE_CHECK_GPCAM = 3;
    private static final int HANDEL_UPDATE_GPS = 4;
	
	private UCamNet mUCamNet;
    /**
     * Counts GPS sends since the last type-2 status callback; the GPS loop disconnects once it
     * passes 5, and onStatus sets it back to 0.
     */
    private int miCheckTimes = 0;
	private GPCamNet mGpCamNet;
    /**
     * Current connect attempt; a new instance is made for each attempt because a Thread can be
     * started only once.
     */
    private ConnectThread mConnectThread;
	private DeviceCoreBinder mBinder = new DeviceCoreBinder();
	private UCamClient.UCamClientGetFileCallback mGetFileCallback = new UCamClient.UCamClientGetFileCallback() {
		
		@Override
		public void onGetFile(String remotePath, int fileType) {
			// Codes below 1000 go to the app update check, all others to the file update check.
			if(fileType < 1000) {
				mUCamNet.checkUpdateApp(remotePath, fileType);
			} else {
	        	mUCamNet.checkUpdateFile(remotePath, fileType);
	        }
		}
		
		@Override
		public void onDownFile(String remotePath, int fileType) {
			
		}
	};
	/**
	 * Created with no Looper argument, so it binds to the thread constructing the service, the
	 * main thread; all messages and posted Runnables run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_UPDATE_APP:
	        	// Runs off the main thread because it reads APK files and may fetch update info;
	        	// the prompt is posted back through mHandler.
	        	new Thread() {
	        		public void run() {
	        			AppUtils.UpdateInfo updateInfo = AppUtils.getPhoneAppInfo(DeviceService.this);
	        			if(updateInfo != null) {
	        				// Starts from the server's version and file name, then lets any
	        				// higher-versioned local APK win. Example: server says 12, the update
	        				// folder holds a.apk at 14 and b.apk at 13, so a.apk becomes the
	        				// choice.
	        				int iMaxVercode = updateInfo.vercode;
	        				String strApkFile = updateInfo.filename;
	        				
	        				//认为目录下最高版本
		    		        File file = new File(MainUtils.getUpdatePath(DeviceService.this));
		    		        File[] files = file.listFiles();
		    		        if(files != null) {
			    		        for(int i=0; i<files.length; i++) {
			    		        	if(files[i].isFile()) {
			    		        		String strName = files[i].getName();
			    		        		if(strName.endsWith(".apk")) {
			    		        			int iCode = AppUtils.getVersionCodeFromApk(DeviceService.this, files[i].getAbsolutePath(), getPackageName());
						        			if(iCode > iMaxVercode) {
						            			iMaxVercode = iCode;
						            			strApkFile = strName;
						            		}
			    		        		}
			    		        	}
			    		        }
			    		        // Second pass deletes every .apk except the chosen name, so at
			    		        // most one candidate stays in the update folder; in the example
			    		        // b.apk is removed.
			    		        for(int i=0; i<files.length; i++) {
			    		        	if(files[i].isFile()) {
			    		        		String strName = files[i].getName();
			    		        		if(strName.endsWith(".apk")) {
			    		        			if(!strName.equals(strApkFile)) {
			    		        				files[i].delete();
			    		        			}
			    		        		}
			    		        	}
			    		        }
		    		        }
	        				
		        			// Only a version above the installed one leads to a prompt: a forced
		        			// update opens AppUpdateActivity with FLAG_ACTIVITY_NEW_TASK, needed
		        			// when starting an activity from a service, otherwise a toast is
		        			// shown.
		        			if(iMaxVercode > MainUtils.getVersionCode(DeviceService.this)) {
		        				if(updateInfo.bforce) {
		        					mHandler.post(new Runnable() {
		        						public void run() {
		        							Intent intent = new Intent();
		        							intent.setClass(DeviceService.this, AppUpdateActivity.class);
		        							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        							startActivity(intent);
		        						}
		        					});
		        				} else {
		        					mHandler.post(new Runnable() {
		        						public void run() {
		        							Toast.makeText(DeviceService.this, R.string.app_has_update, Toast.LENGTH_LONG).show();
		        						}
		        					});
		        				}
		        			}
		        		}
	        		}
	        	}.start();
				break;
			case HANDLE_UPDATE_GPCAM:
	        	new Thread() {
	        		public void run() {
	        			// Fetches the update JSON, then reads it back from update_gcam.json in the
	        			// cache path; nothing further happens if either step fails or update is
	        			// not "1".
	        			boolean bRet = GPFWUpgradeActivity.getupdateJsonText(DeviceService.this, false);
						if(bRet) {
	        				GPFWUpgradeActivity.GpCamBinInfo info = GPFWUpgradeActivity.getBinInfo(MainUtils.getCachePath(DeviceService.this) + "/update_gcam.json");
	        				if(info != null && "1".equals(info.update)) {
	        					String strPathname = MainUtils.getCachePath(DeviceService.this) + "/gpcamver/" + info.newversion;
	        		    		File file = new File(strPathname);
	        		    		// The file is named after the new version, so an existing file
	        		    		// means it was already downloaded and it is not fetched again.
	        		    		if(!file.exists()) {
	        		    			if(GPFWUpgradeActivity.checkNewVersion(AppPreference.get().getGpCamVersion(), info.newversion)) {
			    		    			HttpUtils.downFile(DeviceService.this, info.url, strPathname);
			    		    			// A checksum mismatch removes the file, so the next check
			    		    			// downloads it again instead of treating it as present.
			    		    			if(!MainUtils.checkMd5(strPathname, info.md5)) {
			    		    				file.delete();
			    		    			}
	        		    			}
	        		    		}
	        				}
						}
	        		}
	        	}.start();
				break;
            case HANDLE_CHECK_GPCAM:
                // Starts a new connect attempt only when status is not 2 and no attempt reports
                // running, so a tick does not start a second attempt beside a running one.
                if(CamWrapper.getComWrapperInstance().GPCamGetStatus()!=2&&
                        (mConnectThread == null || !mConnectThread.isRunning())) {
                    mConnectThread = null;
                    mConnectThread = new ConnectThread();
                    mConnectThread.startThread();
                }
                // The datagram server is started again on each tick, and the message re-posts
                // itself every 15 seconds until removed in onDestroy, switchUCamDevice or
                // switchGPCamDevice.
                mGpCamNet.startDatagramServer();
                mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_GPCAM, 15000);
                break;
            case HANDEL_UPDATE_GPS:
                // GPS is sent only while status is 2 and no download is flagged.
                if(CamWrapper.getComWrapperInstance().GPCamGetStatus()==2&&
                                    !CamWrapper.m_bDownLoad){
                    String strLoc = mGpCamNet.getGpsValue();
                    CamWrapper.getComWrapperInstance().GPCamSendGps(strLoc);
                    miCheckTimes++;
                    // With a send every 2 seconds, six sends without a type-2 status callback in
                    // between, about 12 seconds, drop the connection, clear the device list and
                    // set heartbeat status to 0.
                    if(miCheckTimes>5){
                        miCheckTimes = 0;
                        CamWrapper.getComWrapperInstance().clearDeviceList();
                        CamWrapper.getComWrapperInstance().GPCamDisconnect();
                        CamWrapper.getComWrapperInstance().updataHeartStatus(0);
                    }
                }
                // Removing pending copies first keeps a single GPS loop even though onStartCommand
                // and switchGPCamDevice each post one.
                mHandler.removeMessages(HANDEL_UPDATE_GPS);
                mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2000);
                break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // On Android O and later a notification needs a channel, so channel "40" is created at
        // minimum importance before startForeground posts notification id 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //将Service升级为前台形式
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("40", MainUtils.getAppName(this), NotificationManager.IMPORTANCE_MIN);
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "40");
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            startForeground(2, notification);
        }
		mUCamNet = new UCamNet(DeviceService.this);
        mGpCamNet = new GPCamNet(DeviceService.this);

        // The status callback stays registered for the service's lifetime; onDestroy sets it back
        // to null.
        CamWrapper.getComWrapperInstance().setConnectStatusCallback(mConnectStatusCallback);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Stops the repeating loops, asks any connect attempt to exit, and shuts down both the
        // UCam and GPCam sides.
        mHandler.removeMessages(HANDLE_CHECK_GPCAM);
        if(mConnectThread != null) {
            mConnectThread.stopThread();
        }
        CamWrapper.getComWrapperInstance().setConnectStatusCallback(null);
		UCamClient.get().removeGetFileCallback(mGetFileCallback);
        mUCamNet.stopWiFiManager();
		mUCamNet.stopFileServerThread();
        if(UCamClient.get().isStarted()) {
            UCamClient.get().stopClient();
        }
        mGpCamNet.unregisterWiFiReceiver();
        mGpCamNet.stopDatagramServer();
        if(CamWrapper.getComWrapperInstance().GPCamGetStatus()==2){
            CamWrapper.getComWrapperInstance().GPCamDisconnect();
        }
        mHandler.removeMessages(HANDEL_UPDATE_GPS);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Remove-then-send merges repeated start commands into one app update check 5 seconds
        // later.
        mHandler.removeMessages(HANDLE_UPDATE_APP);
        mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_APP, 5000);
        // The stored mode picks the side to start: 2 starts the GPCam check and GPS loops,
        // receiver, datagram server and location sources; 1 starts the UCam file callback,
        // receiver and file server thread; other values start neither.
        int iMode = AppPreference.get().getCurDeviceMode();
        if(iMode==2){
            mHandler.sendEmptyMessage(HANDLE_CHECK_GPCAM);
            mGpCamNet.registerWiFiReceiver();
            mGpCamNet.startDatagramServer();
            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2000);
            mGpCamNet.addGpsLocation();
            mGpCamNet.addAMapLocation();
        }else if(iMode==1){
            UCamClient.get().addGetFileCallback(mGetFileCallback);
            mUCamNet.registerWiFiReceiver();
            mUCamNet.startFileServerThread();
        }
        return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	/**
	 * Tears down the GPCam side (connection, check loop, receiver, datagram server, location
	 * sources) before starting the UCam side.
	 */
	public void switchUCamDevice() {
        if(CamWrapper.getComWrapperInstance().GPCamGetStatus()==2){
            CamWrapper.getComWrapperInstance().GPCamDisconnect();
        }
        mHandler.removeMessages(HANDLE_CHECK_GPCAM);
        mGpCamNet.unregisterWiFiReceiver();
        mGpCamNet.stopDatagramServer();
        mGpCamNet.removeAMapLocation();
        mGpCamNet.removeGpsLocation();

        UCamClient.get().addGetFileCallback(mGetFileCallback);
        mUCamNet.registerWiFiReceiver();
		mUCamNet.startFileServerThread();
	}

	/**
	 * Stops the UCam client and file callback and runs a GPCam check at once; whether the GPCam
	 * receiver, datagram server, GPS loop and location sources start or stop then follows the
	 * stored mode.
	 */
	public void switchGPCamDevice(){
        if(UCamClient.get().isStarted()) {
            UCamClient.get().stopClient();
        }
        UCamClient.get().removeGetFileCallback(mGetFileCallback);
        mHandler.removeMessages(HANDLE_CHECK_GPCAM);
        mHandler.sendEmptyMessage(HANDLE_CHECK_GPCAM);

        mUCamNet.unregisterWiFiReceiver();
        mUCamNet.stopFileServerThread();
        int iMode = AppPreference.get().getCurDeviceMode();
        if(iMode==2) {
            mGpCamNet.registerWiFiReceiver();
            mGpCamNet.startDatagramServer();
            mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPS, 2000);
            mGpCamNet.addGpsLocation();
            mGpCamNet.addAMapLocation();
        }else if(iMode==1){
            mGpCamNet.unregisterWiFiReceiver();
            mGpCamNet.stopDatagramServer();
            mGpCamNet.removeAMapLocation();
            mGpCamNet.removeGpsLocation();
        }

	}

	/**
	 * Drops any active UCam or GPCam connection but leaves loops and receivers in place.
	 */
	public void stopDevice() {
        if(UCamClient.get().isStarted()) {
            UCamClient.get().stopClient();
        }
        if(CamWrapper.getComWrapperInstance().GPCamGetStatus()==2){
            CamWrapper.getComWrapperInstance().GPCamDisconnect();
        }
	}
	
	/**
	 * Runs the same check as on start, after 10 ms instead of 5 seconds; a pending check is
	 * replaced rather than queued twice.
	 */
	public void checkUpdateApp() {
        mHandler.removeMessages(HANDLE_UPDATE_APP);
        mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_APP, 10);
	}
	
	/**
	 * Queues a firmware check; removing pending messages first avoids queuing two checks for the
	 * same file.
	 */
	public void checkUpdateGPCam() {
		mHandler.removeMessages(HANDLE_UPDATE_GPCAM);
		mHandler.sendEmptyMessageDelayed(HANDLE_UPDATE_GPCAM, 20);
	}

	/**
	 * Runs a command and returns its exit code, waiting at most timeoutMs. A Worker blocks in
	 * waitFor; if it has no exit code when join returns, a TimeoutException is thrown. On
	 * interruption the worker is interrupted, the caller's interrupt flag restored and the
	 * exception rethrown; the process is destroyed on every path, which also ends a command that
	 * timed out.
	 */
	public static int executeCommandLine(final String command, final long timeoutMs) throws IOException, InterruptedException, TimeoutException {
		final Process process = Runtime.getRuntime().exec(command);
		final Worker worker = new Worker(process);
		worker.start();
		try {
			worker.join(timeoutMs);
			if (worker.exit != null) {
				return worker.exit;
			} else {
				throw new TimeoutException();
			}
		} catch(InterruptedException ex) {
			worker.interrupt();
			Thread.currentThread().interrupt();
			throw ex;
		} finally {
			process.destroy();
		}
	}

	/**
	 * Waits for the process on its own thread so the caller can bound the wait with join; exit
	 * stays null if interrupted or not yet finished.
	 */
	private static class Worker extends Thread {
		private final Process process;
		private Integer exit;
		private Worker(Process process) {
			this.process = process;
		}
		public void run() {
            try {
				exit = process.waitFor();
            } catch (InterruptedException ignore) {}
        }
	}

    /**
     * Returned from onBind so clients in the same process can reach the service and call its
     * public methods directly.
     */
    public class DeviceCoreBinder extends Binder {
		public DeviceService getService() {
			return DeviceService.this;
		}
	}

    /**
     * One connect attempt to a bound GPCam. It returns early, without broadcasting and without
     * marking itself running, if a heartbeat callback is set, the phone's hotspot is off, the app
     * is in the background or status is already 2.
     */
    class ConnectThread extends Thread {
        private boolean mbRunning = false;
        private boolean mbExit = false;
        public void run() {
            if(CamWrapper.getComWrapperInstance().isSetHeartStatusCallback())
                return;
            if(!WiFiManager.isWiFiApEnabled(DeviceService.this)||MainApplication.isBackground)
                return;
            if(CamWrapper.getComWrapperInstance().GPCamGetStatus()==2)
                return;
            mbRunning = true;
            String ip = null;
            // Picks the IP of the first discovered device whose MAC is in the bind list; with no
            // match ip stays null and no ping or connect happens.
            HashMap<String,String> deviceList = CamWrapper.getComWrapperInstance().getDeviceList();
            if(GPCamBindPreference.get().count()>0&&deviceList.size()>0){
                for(Map.Entry<String,String> entry:deviceList.entrySet()){
                    String mac = entry.getKey();
                    if(GPCamBindPreference.get().exist(mac)){
                        ip = entry.getValue();
                        break;
                    }
                }
            }
            boolean pingResult = false;
            if(!TextUtils.isEmpty(ip)){
				// Up to 3 pings of 1 second each; any exception counts as a failed attempt, and
				// the loop stops early on success or after stopThread.
				int exitValue = -1;
                int counts = 3;
                while (!mbExit&&!pingResult&&counts>0) {
                    try {
                        try {
                            exitValue = DeviceService.executeCommandLine("ping -c 1 " + ip, 1000);
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                            exitValue = -1;
                        }
                        pingResult = exitValue == 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    counts--;
                }
            }
            if(pingResult&&!TextUtils.isEmpty(ip)&&!mbExit) {
                CamWrapper.getComWrapperInstance().setStreamingIp(ip);
                // Connects to the pinged IP on port 8081 after setting it as the streaming IP.
                CamWrapper.getComWrapperInstance().GPCamConnectToDevice(ip, 8081);
            }

            // Polls status every 200 ms with a budget of 30: most non-2 statuses spend one, status
            // 5 pushes the budget below zero for an immediate disconnect, and status 2 ends the
            // loop as success. Example: 30 polls of status 1 take about 6 seconds before
            // disconnecting.
            int counts = 30;
            while (!mbExit&&pingResult) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
                switch (status){
                    case 0:
                        counts--;
                        break;

                    case 1:
                        counts--;
                        break;

                    // connected: set download path, sync time and query device status
                    case 2:
                        CamWrapper.getComWrapperInstance().SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(DeviceService.this));
                        CamWrapper.getComWrapperInstance().GPCamGetStatus();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        CamWrapper.getComWrapperInstance().GPCamSendTime();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        CamWrapper.getComWrapperInstance().GPCamSendGetXTStatus();
                        break;

                    case 3:
                        counts--;
                        break;

                    // device asks for the hotspot MAC
                    case 4:
                        counts--;
                        String mac = WiFiManager.getWiFiApMac();
                        CamWrapper.getComWrapperInstance().GPCamSendPutMac(mac);
                        break;

                    case 5:
                        counts = -10;
                        break;

                    case 10:
                        counts--;
                        break;

                    // Other status values leave the budget unchanged.
                    default:
                        break;
                }
                if(counts<=0){
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    pingResult = false;
                    break;
                }
                if(status == 2) {
                    pingResult = true;
                    break;
                }
            }
            // A successful connection waits 500 ms before the heartbeat is turned on.
            if(!mbExit&&pingResult) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Success clears the download flag and sets heartbeat status to 1.
            if(pingResult) {
                CamWrapper.m_bDownLoad = false;
                CamWrapper.getComWrapperInstance().updataHeartStatus(1);
            }
            // Reached on success and failure alike: the discovered list is cleared, DEVICE_UPDATE
            // is broadcast and mbRunning drops so the next 15-second check can start a new
            // attempt.
            CamWrapper.getComWrapperInstance().clearDeviceList();
            Intent intent = new Intent(DEVICE_UPDATE);
            sendBroadcast(intent);
            mbRunning = false;
        }

        public boolean isRunning(){
            return mbRunning;
        }

        public void stopThread() {
            mbExit = true;
        }

        /**
         * Clears any earlier exit request before starting; stopThread only sets a flag, so the
         * thread leaves at its next loop check rather than at once.
         */
        public void startThread() {
            mbExit = false;
            start();
        }
    }

    public CamWrapper.CamWrapperStatusCallback mConnectStatusCallback = new CamWrapper.CamWrapperStatusCallback() {

        @Override
        public void onStatus(int chan, int type, int sub_type, int width, int height, byte[] sysdata) {
            // Any type-2 status resets the GPS send counter, which keeps the GPS loop from
            // disconnecting. Only sub_type 255 with system id 12 and at least 16 bytes is decoded
            // further.
            if(type == 2) {
                miCheckTimes = 0;
                if(sub_type == 255) {
                    byte[] canshu = new byte[2];
                    System.arraycopy(sysdata, 0, canshu, 0, 2);
                    int SystemID = CamWrapper.byteToShort(canshu);
                    if(SystemID == 12) {
                        if(sysdata.length >= 16) {
                            canshu = new byte[2];
                            System.arraycopy(sysdata, 2, canshu, 0, 2);
                            int FormatLenth = CamWrapper.byteToShort(canshu);
                            // A zero flag word only marks the card present and leaves every other
                            // flag and the size fields unchanged.
                            if(FormatLenth==0x0)
                                CamWrapper.m_bSD = true;
                            else{
                                if((FormatLenth & 0x01) == 0x01)//介质状态 0:无 1:存在
                                    CamWrapper.m_bSD = true;
                                else {
                                    // When the card goes from present to absent, cached thumbnails
                                    // on disk and the in-memory image cache are cleared.
                                    if (CamWrapper.m_bSD) {
                                        File file = new File(MainUtils.getCacheVideoPath(DeviceService.this) + "/Thumbnail");
                                        if (file.exists())
                                            MainUtils.deleteFile(file);
                                        ImageMemoryCache.get().clearCache();
                                    }
                                    CamWrapper.m_bSD = false;
                                }
                                // Each remaining bit sets one static CamWrapper flag, true when
                                // set and false when clear.
                                if((FormatLenth & 0x02) == 0x02)
                                    CamWrapper.m_bRecord = true;
                                else
                                    CamWrapper.m_bRecord = false;
                                if((FormatLenth & 0x04) == 0x04)
                                    CamWrapper.m_bLocked = true;
                                else
                                    CamWrapper.m_bLocked = false;
                                if((FormatLenth & 0x08) == 0x08)
                                    CamWrapper.m_bSDError = true;
                                else
                                    CamWrapper.m_bSDError = false;
                                if((FormatLenth & 0x10) == 0x10)
                                    CamWrapper.m_bSDFull = true;
                                else
                                    CamWrapper.m_bSDFull = false;
                                if((FormatLenth & 0x20) == 0x20)
                                    CamWrapper.m_bLxsy = true;
                                else
                                    CamWrapper.m_bLxsy = false;
                                if((FormatLenth & 0x40) == 0x40)
                                    CamWrapper.m_bWiFiAp = true;
                                else
                                    CamWrapper.m_bWiFiAp = false;
                                if((FormatLenth & 0x80) == 0x80)
                                    CamWrapper.m_bSsly = true;
                                else
                                    CamWrapper.m_bSsly = false;
                                if((FormatLenth & 0x100) == 0x100)//是否1080p分辨率 0:720p 1:1080p
                                    CamWrapper.m_b1080p = true;
                                else
                                    CamWrapper.m_b1080p = false;
                                if((FormatLenth & 0x200) == 0x200)//是否为acc省电模式 0：否 1：是
                                    CamWrapper.m_bapmode = true;
                                else
                                    CamWrapper.m_bapmode = false;
                                if((FormatLenth & 0x400) == 0x400)//0:未绑定设备;1:已绑定设备
                                    CamWrapper.m_bbind = true;
                                else
                                    CamWrapper.m_bbind = false;
                                if((FormatLenth & 0x800) == 0x800)//0:未H.264 1:h264
                                    CamWrapper.m_bh264 = true;
                                else
                                    CamWrapper.m_bh264 = false;

                                canshu = new byte[4];
                                System.arraycopy(sysdata, 4, canshu, 0, 4);
                                // Bytes 4-7 are divided by 1024 rounding up: 3000 gives 2 with a
                                // remainder, so 3.
                                int tmpSDSize = CamWrapper.byteToInt(canshu);
                                if(tmpSDSize%1024>0)
                                    CamWrapper.m_nSDSize = tmpSDSize/1024 + 1;
                                else
                                    CamWrapper.m_nSDSize = tmpSDSize/1024;
                                canshu = new byte[4];
                                System.arraycopy(sysdata, 8, canshu, 0, 4);
                                // Bytes 8-11 are stored as read.
                                CamWrapper.m_WIFiDb = CamWrapper.byteToInt(canshu);
                                // Bytes 12-15 are read only when the 0x80 flag is set, scaled as
                                // (raw + 100) / 10; raw 20 gives 12.0.
                                if(CamWrapper.m_bSsly) {
                                    canshu = new byte[4];
                                    System.arraycopy(sysdata, 12, canshu, 0, 4);
                                    CamWrapper.m_iSslyDy = (float) (CamWrapper.byteToInt(canshu) + 100) / (float) 10;
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
