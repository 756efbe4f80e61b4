/*
 * Wraps a native car-camera client library behind a lazily created singleton. Java calls reach the
 * library through thin wrappers around private native methods: starting and stopping the
 * connection, sending command ids, querying device flags, rendering frames into a GL surface and
 * controlling native logging. The private static on...Native methods forward events to registered
 * listeners: some go to every status or get-file callback, others to the single file or media
 * callback. Audio chunks and file names are buffered in static collections, which callers drain
 * with getAudioBuffer or reset through sendFileCmd.
 */
package com.britelix.carcamera.ucamclient;

import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UCamClient {
	// ///////////////////////////////////////////////////////
	public static final int SD_STATE_FULL = 2;
	/**
	 * These codes match the getSDStatus documentation; lockFile proceeds only on SD_STATE_NORMAL.
	 */
	public static final int SD_STATE_ERROR = 3;
	public static final int SD_STATE_NORMAL = 1;
	public static final int SD_STATE_NULL = 0;

	/**
	 * Modes understood by sendFileCmd, which turns each one into a tag in bits 14 and 15 of the
	 * group id; onFileListNative passes the mode it gets through to the file callback unchanged.
	 */
	public static final int FILE_MODE_FRONT_VIDEO = 0;
	public static final int FILE_MODE_FRONT_IMAGE = 1;
	public static final int FILE_MODE_REAR_VIDEO = 2;
	public static final int FILE_MODE_REAR_IMAGE = 3;

	// ///////////////////////////////////////////////////////
	public static final int TCP_USER_SETTINGS = 70020;
	public static final int TCP_USER_SENDFILE = 70021;
	public static final int TCP_USER_VIEWSTATUS = 70022;
	// application ask file list
	public static final int TCP_USER_GETFILE = 70023;
	// down media file
	public static final int TCP_USER_DOWNMEDIA = 70024;
	// send media file
	public static final int TCP_USER_SENDMEDIA = 70025;
	// set video mode
	public static final int TCP_USER_VIDEMODE = 70026;
	// down file
	public static final int TCP_USER_ASKDOWNFILE = 70027;
	// down file
	public static final int TCP_USER_ANSDOWNFILE = 70028;
	// del file
	public static final int TCP_USER_ASKDELFILE = 70029;
	// del file
	public static final int TCP_USER_ANSDELFILE = 70030;
	// sync user
	public static final int TCP_USER_SYNCUSER = 70031;

	// ////////////////////////////////////////////////////////////
	public interface UCamClientStatusCallback {
		/** 连接成功 */
		public void onBegin();

		/** 服务准备完成 */
		public void onReady();

		/** 更新用户状态 */
		public void onUpdateUserStatus(int mode, int id, String sid);

		/** 更新状态 */
		public void onUpdateStatus();
		
		/** 返回当前电池电压 */
		public void onCurBattery(float bat);

		/** 连接失败 */
		public void onEnd();

		/** 变化网络状态 */
		public void onNetStatus(int status);
	}

	/** 获取文件回调 */
	public interface UCamClientFileCallback {
		/** 下载文件包 */
		public void onDownFile(int total, int process);

		/** 下载文件包 */
		public void onDownMedia(String path, int process);

		/** 更新文件列表 */
		public void onFileList(List<String> fileList, int mode);
	}

	// ////////////////////////////////////////////////////////////
	public interface UCamClientGetFileCallback {
		/** 更新文件列表 */
		public void onGetFile(String data, int state);

		/** 删除文件，或下载文件状态 */
		public void onDownFile(String name, int state);
	}

	/** 媒体回调 */
	public interface UCamClientMediaCallback {
		/** 返回视频总时间 */
		public void onUpdateAudioTotalTime(int totalTime);

		/** 返回视频播放时间 */
		public void onUpdateAudioSeekTime(int curTime);
	}
	
	// ///////////////////////////////////////////////////////
	static {
		// Runs once when the class is initialised; every native method declared below depends on
		// this library being loaded.
		System.loadLibrary("ucamclient_jni");
	}

	// ///////////////////////////////////////////////////////
	static final String TAG = "Hz-client";

	// ///////////////////////////////////////////////////////////////////////////
	private static ArrayList<UCamClientStatusCallback> mStatusCallbackList = new ArrayList<UCamClientStatusCallback>();
	/**
	 * Holds audio chunks queued by onAudioDataNative until getAudioBuffer takes them in arrival
	 * order or clearAudioBuffer empties the queue.
	 */
	private static Queue<byte[]> mAudioList = new LinkedList<byte[]>();
	/**
	 * Accumulates file names across onFileListNative calls; only sendFileCmd with clear set
	 * empties it, and the file callback is handed this same list object.
	 */
	private static List<String> mFileList = new ArrayList<String>();
	/**
	 * Every registered get-file listener, held without duplicates, receives onGetFileNative and
	 * onDownFileNative events in registration order.
	 */
	private static ArrayList<UCamClientGetFileCallback> mGetFileCallbackList = new ArrayList<UCamClientGetFileCallback>();
	/**
	 * Called once, from the constructor, with SICA_LICENSE; a result of zero counts as success.
	 */
	private native int init(String key);

	// ///////////////////////////////////////////////////////
	private static UCamClientFileCallback mFileCallback = null;
	/**
	 * The same single-listener rule applies to media timing events.
	 */
	private static UCamClientMediaCallback mMediaCallback = null;
	/**
	 * Renderer from the latest onSurfaceChanged; onDrawFrame renders only for this one.
	 */
	private static GLSurfaceView.Renderer mCurRenderer;
	
	// ///////////////////////////////////////////////////////
	public void setLogLevel(int loglevel){
		setloglevel(loglevel);
	}
	
	/**
	 * Entry point for the Log class, which passes levels 0 for v up to 4 for e.
	 */
	public void sendLog(int loglevel, String tag, String log){
		sendlog(loglevel, tag, log);
	}
	
	/**
	 * Returns whatever the native setup reports; stopNetLog is its counterpart, as stopFileLog is
	 * for startFileLog.
	 */
	public boolean startNetLog(int port, String address){
		return initnetlog(port, address);
	}
	
	public void stopNetLog(){
		uninitnetlog();
	}
	
	public boolean startFileLog(String filedir){
		return initfilelog(filedir);
	}
	
	public void stopFileLog(){
		uninitfilelog();
	}
	
	/**
	 * Releases the native side but leaves the singleton field set, so get() afterwards returns
	 * this same instance rather than a freshly initialised one.
	 */
	public void destoryUCamClient() {
		uninit();
	}
	
	/**
	 * Nothing in Java calls these private on...Native methods; each one forwards its event to the
	 * listeners registered below, in list order, on whatever thread invokes it.
	 */
	private static void onNetStatusNative(int mode) {
		Log.v(TAG, "--UCamClient onNetStatusNative " + mode);
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onNetStatus(mode);
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onStartClientNative() {
		Log.d(TAG, "--UCamClient onStartClientNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onBegin();
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onStartClientReadyNative() {
		Log.d(TAG, "--UCamClient onStartClientReadyNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onReady();
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onStopClientNative() {
		Log.d(TAG, "--UCamClient onStopClientNative");
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onEnd();
		}
	}

	private static void onStatusChangeNative(int mode) {
		// The mode is only logged; listeners get no arguments and must read the new state through
		// the query getters.
		Log.d(TAG, "--UCamClient onStatusChangeNative " + mode);
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onUpdateStatus();
		}
	}

	/**
	 * Non-empty chunks that contain .avi or .jpg anywhere are split on newlines and appended, then
	 * the whole accumulated list is reported. For example, "a.avi\nb.jpg" adds two entries, and a
	 * trailing newline adds no empty entry because split drops trailing empty strings. A chunk
	 * containing done but neither extension reports the list unchanged; any other chunk, or an
	 * empty or null one, is ignored.
	 */
	private static void onFileListNative(String file, int mode) {
		Log.e(TAG, "--UCamClient onFileListNative " + file);
		if (!TextUtils.isEmpty(file)) {
			if (file.contains(".avi") || file.contains(".jpg")) {
				String[] paths = file.split("\n");
				for (int i = 0; i < paths.length; i++) {
					mFileList.add(paths[i]);
				}
				if (mFileCallback != null) {
					mFileCallback.onFileList(mFileList, mode);
				}
			} else if (file.contains("done")) {
				if (mFileCallback != null) {
					mFileCallback.onFileList(mFileList, mode);
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onAudioDataNative(byte[] data, int size) {
		Log.d(TAG, "--UCamClient onAudioDataNative " + size);
		if (size > 0) {
			byte[] buf = new byte[size];
			System.arraycopy(data, 0, buf, 0, size);
			mAudioList.offer(buf);
		}
	}
	
	// ///////////////////////////////////////////////////////
	private static void onAudioTotalTimeNative(int times) {
		Log.d(TAG, "--UCamClient onAudioTotalTimeNative " + times);
		// The event is dropped when no media callback is set, here and in onAudioSeekTimeNative.
		if (mMediaCallback != null) {
			mMediaCallback.onUpdateAudioTotalTime(times);
		}
	}

	private static void onAudioSeekTimeNative(int times) {
		Log.v(TAG, "--UCamDevice onAudioSeekTimeNative " + times);
		if (mMediaCallback != null) {
			mMediaCallback.onUpdateAudioSeekTime(times);
		}
	}
	
	// ///////////////////////////////////////////////////////
	private static void onDownFileSizeNative(int total, int process) {
		Log.d(TAG, "--UCamClient onDownFileSizeNative " + process);
		// Reports total and progress as received; unlike the list-based events, only the single
		// file callback hears it.
		if (mFileCallback != null) {
			mFileCallback.onDownFile(total, process);
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onUserStatusChangeNative(int mode, int id, String sid) {
		// Status listeners receive mode, id and sid unchanged; only sid is logged.
		Log.d(TAG, "--UCamClient onUserStatusChangeNative " + sid);
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			mStatusCallbackList.get(i).onUpdateUserStatus(mode, id, sid);
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onGetFileNative(String file, int mode) {
		Log.d(TAG, "--UCamClient onGetFileNative " + file + " type " + mode);
		for (int i = 0; i < mGetFileCallbackList.size(); i++) {
			mGetFileCallbackList.get(i).onGetFile(file, mode);
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onDownMeidaNative(String file, int state) {
		Log.d(TAG, "--UCamClient onDownMeidaNative " + file + " data " + state);
		// Goes to the single file callback, while onDownFileNative below goes to every get-file
		// listener.
		if (mFileCallback != null) {
			mFileCallback.onDownMedia(file, state);
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onDownFileNative(String file, int data) {
		Log.d(TAG, "--UCamClient onDownFileNative " + file + " data " + data);
		for (int i = 0; i < mGetFileCallbackList.size(); i++) {
			mGetFileCallbackList.get(i).onDownFile(file, data);
		}
	}

	// ///////////////////////////////////////////////////////
	private static void onCurBatInfoNative(int bat) {
		Log.d(TAG, "--UCamDevice onCurBatInfoNative  bat " + bat);
		for (int i = 0; i < mStatusCallbackList.size(); i++) {
			// Turns the raw reading into a float in steps of 0.1 plus an offset of 10, so a raw 26
			// becomes 12.6 and a raw 0 becomes 10.0.
			mStatusCallbackList.get(i).onCurBattery(bat / 10f + 10f);
		}
	}

	// ///////////////////////////////////////////////////////
	private static UCamClient mUCamClient = null;
	/**
	 * Passed to the native init by the constructor.
	 */
	private static final String SICA_LICENSE = "YOUR_SICA_LICENSE_KEY";

	/**
	 * Creates the instance, and so runs the native init, on the first call only; later calls,
	 * including those after destoryUCamClient, return the same object.
	 */
	public static UCamClient get() {
		if (mUCamClient == null) {
			mUCamClient = new UCamClient();
			Log.d(TAG, "UCamClient new!");
		}
		return mUCamClient;
	}

	/**
	 * Package-private, so code outside this package gets instances only through get().
	 */
	UCamClient() {
		// A failed init is only logged, to android.util.Log: ucamclient.Log calls get(), which
		// would build another client while this one is not yet stored. The instance is still
		// stored and returned, and nothing retries init.
		int ans = init(SICA_LICENSE);
		if (ans != 0) {
			android.util.Log.d(TAG, "UCamClient init failed!");
		}
	}

	/**
	 * Returns false without touching the native side when filepath is null or empty; otherwise it
	 * returns true only when the native start returns 0.
	 */
	public boolean startClient(String filepath, int memsize, String host) {
		if (TextUtils.isEmpty(filepath)) {
			return false;
		}
		Log.e(TAG, "StartClient " + filepath + " " + memsize);
		boolean bOK = false;
		int ans = startclient(filepath, memsize, host);
		if (ans == 0) {
			bOK = true;
		}
		return bOK;
	}

	/**
	 * Null and already registered listeners are ignored; a new listener gets an immediate
	 * onUpdateStatus, so it can read the current state without waiting for the next change.
	 */
	public void addStatusCallback(UCamClientStatusCallback cb) {
		if (cb == null) {
			return;
		}
		if (mStatusCallbackList.contains(cb)) {
		} else if (mStatusCallbackList.add(cb)) {
			Log.d(TAG, "--UCamClient addStatusCallback " + cb.toString());
			cb.onUpdateStatus();
		}
	}

	/**
	 * Removing a listener that is not registered only logs.
	 */
	public void removeStatusCallback(UCamClientStatusCallback cb) {
		if (cb == null) {
			return;
		}
		mStatusCallbackList.remove(cb);
		Log.d(TAG, "--UCamClient removeStatusCallback " + cb.toString());
	}

	/**
	 * Passing null stops file events, because the on...Native methods drop them when no callback
	 * is set.
	 */
	public void setFileCallback(UCamClientFileCallback cb) {
		mFileCallback = cb;
		Log.d(TAG, "--UCamClient setFileCallback "
				+ (mFileCallback == null ? "null" : mFileCallback.toString()));
	}

	public void setMediaCallback(UCamClientMediaCallback cb) {
		mMediaCallback = cb;
		Log.d(TAG, "--UCamClient setMediaCallback "
				+ (mMediaCallback == null ? "null" : mMediaCallback.toString()));
	}

	/**
	 * Ignores null and duplicates; unlike addStatusCallback, it fires no initial event.
	 */
	public void addGetFileCallback(UCamClientGetFileCallback cb) {
		if (cb == null) {
			return;
		}
		if (!mGetFileCallbackList.contains(cb)) {
			mGetFileCallbackList.add(cb);
		}
		Log.d(TAG, "--UCamClient addGetFileCallback "
				+ (cb == null ? "null" : cb.toString()));
	}

	public void removeGetFileCallback(UCamClientGetFileCallback cb) {
		if (cb == null) {
			return;
		}
		mGetFileCallbackList.remove(cb);
		Log.d(TAG, "--UCamClient removeGetFileCallback " + cb.toString());
	}

	// ///////////////////////////////////////////////////////
	private native int startclient(String filepath, int memsize, String host);

	private native void stopclient();
	
	private native void setloglevel(int mode);
	
	private native void sendlog(int level, String tag, String log);
	
	private native boolean initnetlog(int port, String ipaddress);
	
	private native void uninitnetlog();
	
	private native boolean initfilelog(String filepath);
	
	private native void uninitfilelog();
	
	private native void uninit();

	/**
	 * Only stopclient is called here; the native uninit runs in destoryUCamClient.
	 */
	public void stopClient() {
		stopclient();
	}

	// ///////////////////////////////////////////////////////
	private native void setupsurface(int width, int height);

	private native void cleansurface();

	/**
	 * UCamGLView calls this when its GL surface is created and when its render thread starts,
	 * before any frame is drawn.
	 */
	public void restSurface() {
		cleansurface();
	}

	/**
	 * Sizes the native surface and records renderer as the one allowed to draw; a view whose
	 * surface changed earlier stops rendering once another view calls this.
	 */
	public void onSurfaceChanged(int width, int height, GLSurfaceView.Renderer renderer) {
		setupsurface(width, height);
		mCurRenderer = renderer;
	}

	// ///////////////////////////////////////////////////////
	private native boolean rendersurface();

	/**
	 * Returns false and draws nothing when renderer is not the one recorded by onSurfaceChanged or
	 * the client is not started; UCamGLView then clears to black.
	 */
	public boolean onDrawFrame(GLSurfaceView.Renderer renderer) {
		boolean bOK = false;
		if(mCurRenderer == renderer && isstartedclient()) {
			bOK = rendersurface();
		}
		return bOK;
	}

	private native int getjpegdata(byte[] buf, int[] param);

	public int getJpegData(byte[] buf, int[] param) {
		return getjpegdata(buf, param);
	}

	private native int getyuvdata(byte[] buf, int[] param);

	public int getYUVData(byte[] buf, int[] param) {
		return getyuvdata(buf, param);
	}

	// ////////////////////////////////////////////////////////////
	private native void sendcommand(int cmdid, int dataid, String path);

	private native void sendurgentcommand(int cmdid, int dataid, String path);

	/**
	 * Passes cmdid, dataid and path straight to the native sender; the two-argument overload below
	 * sends a null path.
	 */
	public void sendCmdData(int cmdid, int dataid, String path) {
		sendcommand(cmdid, dataid, path);
	}

	/**
	 * Takes the same arguments but sends them through the native urgent command call.
	 */
	public void sendUrgentCmdData(int cmdid, int dataid, String path) {
		sendurgentcommand(cmdid, dataid, path);
	}

	public void sendCmdData(int cmdid, int dataid) {
		sendCmdData(cmdid, dataid, null);
	}

	// ///////////////////////////////////////////////////////
	private native boolean isstartedclient();

	public boolean isStarted() {
		return isstartedclient();
	}

	private native String getversion();

	public String getVersion() {
		return getversion();
	}

	private native String getdeviceid();

	// ///////////////////////////////////////////////////////
	private native boolean isrecord();

	public boolean isRecord() {
		return isrecord();
	}

	private native boolean ismic();

	public boolean isMic() {
		return ismic();
	}

	private native boolean isdoublecamera();

	public boolean isDoubleCamera() {
		return isdoublecamera();
	}

	private native boolean isfrontcamera();

	public boolean isFrontCamera() {
		return isfrontcamera();
	}

	private native boolean ishassd();

	public boolean isHasSD() {
		return ishassd();
	}

	private native boolean islockfile();

	public boolean isLockFile() {
		return islockfile();
	}

	// ///////////////////////////////////////////////////////
	private native boolean isldwwarning();
	
	public boolean isLdwWarning() {
		return isldwwarning();
	}

	private native boolean ispztxwarning();

	public boolean isPZTXWarning() {
		return ispztxwarning();
	}
	
	private native boolean islightdarkwarning();

	public boolean isKDPrompt() {
		return islightdarkwarning();
	}
	
	private native boolean isshowadas();

	public boolean isShowAdas() {
		return isshowadas();
	}

	private native boolean isdaoche();

	public boolean isDaoCheTip() {
		return isdaoche();
	}

	private native boolean isgsensor();

	public boolean isGsensor() {
		return isgsensor();
	}

	private native boolean isldwleftwarning();

	public boolean isLdwLeftWarning() {
		return isldwleftwarning();
	}

	private native boolean isldwrightwarning();

	public boolean isLdwRightWarning() {
		return isldwrightwarning();
	}

	private native boolean istlvssly();

	public boolean isTimelapsevideo() {
		return istlvssly();
	}

	private native boolean isbatssly();

	public boolean isBatterySsly() {
		return isbatssly();
	}

	private native int getsslybatinfo(byte[] buffer);

	public int getBatteryInfo(byte[] buffer) {
		return getsslybatinfo(buffer);
	}

	private native int getsdstatus();
	
	/** 获取SD卡状态：0: 未插入，1: 正常，2: 满卡，3: 异常 */
	public int getSDStatus() {
		return getsdstatus();
	}

	private native int getsdsize();
	
	/** 获取SD卡大小 */
	public int getSDSize() {
		return getsdsize();
	}

	/**
	 * Returns the oldest queued audio chunk, or null when the queue is empty; any exception from
	 * the queue also yields null.
	 */
	public byte[] getAudioBuffer() {
		try {
			return mAudioList.poll();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Drops all chunks not yet taken.
	 */
	public void clearAudioBuffer() {
		mAudioList.clear();
	}

	/**
	 * Tags groupid with the camera and media kind in bits 14 and 15: front video adds nothing,
	 * rear video adds 0x4000, front image 0x8000 and rear image 0xc000. So groupid 3 in rear image
	 * mode is sent as 0xc003. An unknown mode sends nothing, though the list is still cleared when
	 * clear is set.
	 */
	public void sendFileCmd(int mode, int cmdid, int groupid, String sid, boolean clear) {
		if (clear) {
			mFileList.clear();
		}
		if (mode == FILE_MODE_FRONT_VIDEO) {
			sendCmdData(cmdid, groupid, sid);
		} else if (mode == FILE_MODE_REAR_VIDEO) {
			groupid |= 0x04000;
			sendCmdData(cmdid, groupid, sid);
		} else if (mode == FILE_MODE_FRONT_IMAGE) {
			groupid |= 0x08000;
			sendCmdData(cmdid, groupid, sid);
		} else if (mode == FILE_MODE_REAR_IMAGE) {
			groupid |= 0x0c000;
			sendCmdData(cmdid, groupid, sid);
		}
	}
	
	/** 切换双摄像头 */
	public void switchCamera(){
		// A single-camera device ignores the request; otherwise command 34 is sent with 1 while
		// the front camera is active and with 0 in every other case.
		if(!isdoublecamera()){
			return;
		}
		if (isFrontCamera()) {
			sendCmdData(34, 1);
		} else {
			sendCmdData(34, 0);
		}
	}
	
	/** 开始录像 */
	public void startRecord(){
		// Record, stop and snapshot are commands 1, 2 and 3 with data 0, sent without checking SD
		// state.
		sendCmdData(1, 0);
	}
	
	/** 停止录像 */
	public void stopRecord(){
		sendCmdData(2, 0);
	}
	
	/** 拍照 */
	public void takePicture(){
		sendCmdData(3, 0);
	}
	
	/** 锁定文件 */
	public void lockFile(){
		// Command 4 is sent only when the card is in SD_STATE_NORMAL and no file is already
		// locked; every other case returns silently.
		if (getSDStatus() != SD_STATE_NORMAL) {
			return;
		}
		if (isLockFile()) {

		} else {
			sendCmdData(4, 0);
		}
	}
}
