/*
 * STAND-IN for the camera maker's SDK class generalplus.com.GPCamLib.CamWrapper, which can't be had.
 * A plain device, not the maker's code: the stand-in camera listens on TCP port 8081 of this machine
 * (the address the stand-in servers' name sns.vendor.example resolves to, 127.0.0.1 without a hosts
 * file), sends its "GPLUS" discovery packet to UDP port 8080 there every 2 s, and serves its live
 * view (MJPEG over HTTP) on the same port. GPCamConnectToDevice opens a TCP link to the address it is
 * given (an address nobody listens at fails: status 3); the camera then answers each command in
 * process, on its own thread, through both status callbacks, in the formats the app parses, keeps its
 * settings, files and firmware, and pushes its status (0xFF sub 12) every 2 s while connected.
 */
package generalplus.com.GPCamLib;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class CamWrapper {
	public static final String DEVICE_HOST = "sns.vendor.example";
	public static final int DEVICE_PORT = 8081;
	public static final int DISCOVERY_PORT = 8080;

	// 应用读写的相机状态(由状态12解析写入)
	public static boolean m_bDownLoad = false;
	public static boolean m_bSD = false, m_bRecord = false, m_bLocked = false, m_bSDError = false, m_bSDFull = false;
	public static boolean m_bLxsy = false, m_bWiFiAp = false, m_bSsly = false, m_b1080p = false, m_bapmode = false;
	public static boolean m_bbind = false, m_bh264 = false, m_bCheckSafe = false, m_bRtsp = false;
	public static int m_nSDSize = 0;
	public static int m_WIFiDb = 0;
	public static float m_iSslyDy = 0;
	public static String m_StreamingIp = "";
	public static String m_DeviceId = "";

	public interface CamWrapperStatusCallback {
		void onStatus(int cmdIndex, int cmdType, int cmdMode, int cmdID, int dataSize, byte[] data);
	}

	public interface CamWrapperHeartStatusCallback {
		void onHeartStatus(int status);
	}

	// status codes of GPCamGetStatus
	private static final int STATUS_IDLE = 0, STATUS_CONNECTING = 1, STATUS_CONNECTED = 2, STATUS_FAILED = 3;
	private static final int TYPE_REPLY = 2, TYPE_ERROR = 3;
	private static final int MODE_GENERAL = 0, MODE_PLAYBACK = 3, MODE_FIRMWARE = 5, MODE_EXT = 0xFF;
	private static final int ERR_LOST = 0xFFC0, ERR_INVALID = 0xFFFE, ERR_WRITE = 0xFFFA;

	private static CamWrapper sInstance;

	private final ScheduledExecutorService mCamera = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "GPCam camera");
		t.setDaemon(true);
		return t;
	});
	private volatile int mStatus = STATUS_IDLE;
	private volatile Socket mLink;
	private ScheduledFuture<?> mPush;
	private volatile CamWrapperStatusCallback mStatusCallback, mConnectStatusCallback;
	private volatile CamWrapperHeartStatusCallback mHeartStatusCallback;
	private final HashMap<String, String> mDeviceList = new HashMap<>();
	private String mFirmware = "";
	private String mDeviceId = "";
	private String mDownloadPath = "";
	private String mFileNameMapping = "";
	private int mCmdIndex = 0;
	private volatile int mAbortIndex = -1;
	private volatile int mQueueGeneration = 0;

	// ---- the camera's own state (what the device keeps) ----
	static final byte[] MAC = {(byte) 0xa0, 0x47, (byte) 0xf0, 0x12, 0x34, 0x56};
	static final String FIRMWARE = "SICA47F750_200901";
	static final String DEVICE_ID = "4247F0A1";
	private int mMode = 0;
	private int mFlags = 0x1 | 0x2 | 0x80 | 0x100 | 0x200 | 0x400 | 0x800;
	private final HashMap<Integer, Short> mSettings = new HashMap<>();
	private String mApName = "TWZ_DVR_3456", mApPass = "123456789";
	private final List<CamFile> mFiles = new ArrayList<>();
	private List<CamFile> mListed = new ArrayList<>();
	private byte[] mPicture;
	private int mFwSize;
	private long mFwSum;
	private ByteArrayOutputStream mFwData;
	private int mPlayFile = -1, mPlayState = 0, mPlayDuration = 0;
	private long mPlayBase, mPlayPosMs;

	private static class CamFile {
		String name;
		int sizeKB;
		byte[] time;
		CamFile(String name, int sizeKB, int... t) {
			this.name = name;
			this.sizeKB = sizeKB;
			time = new byte[6];
			for (int i = 0; i < 6; i++)
				time[i] = (byte) t[i];
		}
		boolean isVideo() {
			return !name.endsWith(".jpg");
		}
	}

	public static synchronized CamWrapper getComWrapperInstance() {
		if (sInstance == null)
			sInstance = new CamWrapper();
		return sInstance;
	}

	private CamWrapper() {
		factorySettings();
		// seconds byte: bit0 locked, bit1 24h parking recording
		mFiles.add(new CamFile("MOVI0001.avi", 3072, 21, 6, 1, 8, 30, 10));
		mFiles.add(new CamFile("MOVI0002.avi", 3072, 21, 6, 1, 8, 31, 12));
		mFiles.add(new CamFile("LOCK0003.avi", 3072, 21, 6, 1, 8, 32, 9));
		mFiles.add(new CamFile("PICT0004.jpg", 0, 21, 6, 1, 8, 33, 20));
		mFiles.add(new CamFile("SOS0005.avi", 3072, 21, 6, 1, 22, 0, 2));
		Device.start();
	}

	/** 出厂设置 (sub id, value), the values the app assumes for a new camera */
	private void factorySettings() {
		int[][] defaults = {{22, 1}, {23, 0}, {25, 1}, {32, 50}, {33, 0}, {35, 2}, {45, 0}, {46, 40}, {47, 1}, {48, 0},
				{49, 0}, {50, 0}, {52, 0}, {54, 0}, {55, 1}, {56, 4}, {57, 0}, {38, 0x0101}, {41, 0x0c14}};
		for (int[] d : defaults)
			mSettings.put(d[0], (short) d[1]);
	}

	// ---- helpers the app calls ----
	public static short byteToShort(byte[] b) {
		return (short) ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
	}

	public static int byteToInt(byte[] b) {
		int v = 0;
		for (int i = 0; i < b.length && i < 4; i++)
			v |= (b[i] & 0xff) << (8 * i);
		return v;
	}

	// ---- connection ----
	public int GPCamGetStatus() {
		return mStatus;
	}

	public void GPCamConnectToDevice(final String ip, final int port) {
		mStatus = STATUS_CONNECTING;
		mCamera.execute(() -> {
			try {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(ip, port), 2000);
				mLink = s;
				mStatus = STATUS_CONNECTED;
				mPush = mCamera.scheduleWithFixedDelay(() -> {
					if (mStatus == STATUS_CONNECTED)
						reply(MODE_EXT, 12, statusRecord());
				}, 2, 2, TimeUnit.SECONDS);
				// 相机断开连接时报告连接丢失
				new Thread(() -> {
					try {
						if (s.getInputStream().read() < 0 && mLink == s)
							mCamera.execute(() -> lost(s));
					} catch (Exception e) {
						if (mLink == s)
							mCamera.execute(() -> lost(s));
					}
				}, "GPCam link").start();
			} catch (Exception e) {
				mStatus = STATUS_FAILED;
			}
		});
	}

	private void lost(Socket s) {
		if (mLink != s)
			return;
		close();
		post(TYPE_ERROR, MODE_GENERAL, 0, le(ERR_LOST, 2));
	}

	private void close() {
		Socket s = mLink;
		mLink = null;
		if (mPush != null)
			mPush.cancel(false);
		mStatus = STATUS_IDLE;
		try {
			if (s != null)
				s.close();
		} catch (Exception e) {
		}
	}

	public void GPCamDisconnect() {
		close();
	}

	public void setStreamingIp(String ip) {
		m_StreamingIp = ip;
	}

	public String getStreamingUrl() {
		return "http://" + m_StreamingIp + ":" + DEVICE_PORT + "/live.mjpeg";
	}

	public void setRtsp(boolean b) {
		m_bRtsp = b;
	}

	public void GPCamSetFileNameMapping(String mapping) {
		mFileNameMapping = mapping;
	}

	public void SetGPCamSetDownloadPath(String dir) {
		mDownloadPath = dir;
	}

	public void GPCamClearCommandQueue() {
		mQueueGeneration++;
	}

	public void GPCamAbort(int cmdIndex) {
		mAbortIndex = cmdIndex;
	}

	public String getFirmware() {
		return mFirmware;
	}

	public void setFirmware(String s) {
		mFirmware = s;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String s) {
		mDeviceId = s;
		m_DeviceId = s;
	}

	public HashMap<String, String> getDeviceList() {
		synchronized (mDeviceList) {
			return new HashMap<>(mDeviceList);
		}
	}

	public void addToDeviceList(String mac, String ip) {
		synchronized (mDeviceList) {
			mDeviceList.put(mac, ip);
		}
	}

	public void clearDeviceList() {
		synchronized (mDeviceList) {
			mDeviceList.clear();
		}
	}

	public void setStatusCallback(CamWrapperStatusCallback cb) {
		mStatusCallback = cb;
	}

	public void setConnectStatusCallback(CamWrapperStatusCallback cb) {
		mConnectStatusCallback = cb;
	}

	public void setHeartStatusCallback(CamWrapperHeartStatusCallback cb) {
		mHeartStatusCallback = cb;
	}

	public boolean isSetHeartStatusCallback() {
		return mHeartStatusCallback != null;
	}

	public void updataHeartStatus(int s) {
		CamWrapperHeartStatusCallback cb = mHeartStatusCallback;
		if (cb != null)
			cb.onHeartStatus(s);
	}

	// ---- delivery ----
	private interface Job {
		void run(int index) throws Exception;
	}

	/** Queues a command to the camera thread; it runs only while connected and not cleared. */
	private void command(final Job job) {
		if (mStatus != STATUS_CONNECTED)
			return;
		final int generation = mQueueGeneration;
		mCamera.execute(() -> {
			if (mStatus != STATUS_CONNECTED || generation != mQueueGeneration)
				return;
			int index;
			synchronized (this) {
				index = ++mCmdIndex;
			}
			try {
				job.run(index);
			} catch (Exception e) {
				post(index, TYPE_ERROR, MODE_GENERAL, 0, le(ERR_INVALID, 2));
			}
		});
	}

	private void post(int type, int mode, int id, byte[] data) {
		int index;
		synchronized (this) {
			index = ++mCmdIndex;
		}
		post(index, type, mode, id, data);
	}

	private void post(int index, int type, int mode, int id, byte[] data) {
		CamWrapperStatusCallback a = mStatusCallback, b = mConnectStatusCallback;
		if (a != null)
			a.onStatus(index, type, mode, id, data.length, data);
		if (b != null && b != a)
			b.onStatus(index, type, mode, id, data.length, data);
	}

	private void reply(int mode, int id, byte[] data) {
		post(TYPE_REPLY, mode, id, data);
	}

	private static byte[] le(int v, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (v >> (8 * i));
		return b;
	}

	/** 0xFF reply carrying a value: [0..1] sub, [2..3] value. */
	private byte[] value(int sub, int v) {
		byte[] b = new byte[4];
		System.arraycopy(le(sub, 2), 0, b, 0, 2);
		System.arraycopy(le(v, 2), 0, b, 2, 2);
		return b;
	}

	/** 0xFF reply carrying a blob: 16-byte header, payload at [16..]. */
	private byte[] blob(int sub, byte[] payload) {
		byte[] b = new byte[16 + payload.length];
		System.arraycopy(le(sub, 2), 0, b, 0, 2);
		System.arraycopy(le(payload.length, 4), 0, b, 4, 4);
		System.arraycopy(payload, 0, b, 16, payload.length);
		return b;
	}

	private byte[] statusRecord() {
		byte[] b = new byte[16];
		System.arraycopy(le(12, 2), 0, b, 0, 2);
		System.arraycopy(le(mFlags, 2), 0, b, 2, 2);
		System.arraycopy(le(30 * 1024, 4), 0, b, 4, 4);
		System.arraycopy(le(60, 4), 0, b, 8, 4);
		System.arraycopy(le(22, 4), 0, b, 12, 4);
		return b;
	}

	private void setting(final int sub, final short v) {
		command(i -> {
			mSettings.put(sub, v);
			post(i, TYPE_REPLY, MODE_EXT, 0, value(sub, v));
		});
	}

	private void ext(final int sub, final byte[] payload) {
		command(i -> post(i, TYPE_REPLY, MODE_EXT, 0, blob(sub, payload)));
	}

	// ---- general commands ----
	public void GPCamSendSetMode(int mode) {
		command(i -> {
			mMode = mode;
			post(i, TYPE_REPLY, MODE_GENERAL, 0, new byte[]{(byte) mode, 0});
		});
	}

	public void GPCamSendGetStatus() {
		command(i -> post(i, TYPE_REPLY, MODE_GENERAL, 1,
				new byte[]{(byte) mMode, (byte) ((mFlags & 0x2) != 0 ? 1 : 0), 0, 0}));
	}

	public void GPCamSendRestartStreaming() {
		command(i -> post(i, TYPE_REPLY, MODE_GENERAL, 4, new byte[]{0, 0}));
	}

	public void GPCamSendGetXTStatus() {
		command(i -> post(i, TYPE_REPLY, MODE_EXT, 0, statusRecord()));
	}

	public void GPCamSendGetXTExtStatus() {
		command(i -> post(i, TYPE_REPLY, MODE_EXT, 0, value(14, 0)));
	}

	public void GPCamSendGetMac() {
		ext(10, MAC);
	}

	public void GPCamSendVersion() {
		ext(1, FIRMWARE.getBytes());
	}

	public void GPCamSendDeviceId() {
		ext(13, DEVICE_ID.getBytes());
	}

	public void GPCamSendTime() {
	}

	public void GPCamSendGps(String gps) {
	}

	public void GPCamSendPutMac(String mac) {
	}

	public void GPCamSendWebUserInfo(String user, String token, String city) {
	}

	public void GPCamSendResetSettings() {
		command(i -> factorySettings());
	}

	public void GPCamSendSaveSettings() {
	}

	public void GPCamSendSsidPassData(String ssid, String pass) {
		command(i -> {
			mApName = ssid;
			mApPass = pass;
			post(i, TYPE_REPLY, MODE_EXT, 0, blob(8, MAC));
		});
	}

	public void GPCamSendSwitchWiFi() {
		ext(9, MAC);
	}

	public void GPCamSendFormat() {
		command(i -> {
			mFiles.clear();
			post(i, TYPE_REPLY, MODE_EXT, 0, value(21, 1));
		});
	}

	public void GPCamSendBind() {
		ext(53, new byte[]{1});
	}

	public void GPCamSendGetSslyBattery() {
		// 电池记录: 0-5 年月日时分秒, 8 起每半小时一个采样, 伏 = b/10+10, 0xFF 无采样
		byte[] rec = new byte[8 + 12];
		byte[] start = {21, 6, 1, 22, 0, 0};
		System.arraycopy(start, 0, rec, 0, 6);
		byte[] volts = {26, 25, 25, 24, 24, 23, (byte) 0xFF, 23, 22, 22, 21, 20};
		System.arraycopy(volts, 0, rec, 8, volts.length);
		ext(39, rec);
	}

	public void GPCamSendTakePic() {
		command(i -> {
			mPicture = jpeg(640, 360, new Color(40, 120, 200));
			byte[] b = new byte[16];
			System.arraycopy(le(4, 2), 0, b, 0, 2);
			System.arraycopy(le(mPicture.length, 4), 0, b, 4, 4);
			post(i, TYPE_REPLY, MODE_EXT, 0, b);
		});
	}

	public void GPCamSendTakePicData(int offset) {
		command(i -> {
			int n = Math.min(1024, mPicture.length - offset);
			byte[] chunk = new byte[n];
			System.arraycopy(mPicture, offset, chunk, 0, n);
			post(i, TYPE_REPLY, MODE_EXT, 0, blob(5, chunk));
		});
	}

	// ---- settings (the camera echoes sub id and value, and keeps the value) ----
	public void GPCamSendRecSound(short v) { setting(22, v); }
	public void GPCamSendShowGps(short v) { setting(23, v); }
	public void GPCamSendSysSound(short v) { setting(25, v); }
	public void GPCamSendLight(short v) { setting(32, v); }
	public void GPCamSendAdas(short v) { setting(33, v); }
	public void GPCamSendGsensorStatus(short v) { setting(35, v); }
	public void GPCamSendSetSslyCtrl(short v) { setting(38, v); }
	public void GPCamSendSetSslyGJDYSJ(short v) { setting(41, v); }
	public void GPCamSendSetVideHD(short v) { setting(45, v); }
	public void GPCamSendSetSysSoundSize(short v) { setting(46, v); }
	public void GPCamSendSetBootSound(short v) { setting(47, v); }
	public void GPCamSendSetKeyUpLoadPic(short v) { setting(48, v); }
	public void GPCamSendSetCollisionUpLoadPic(short v) { setting(49, v); }
	public void GPCamSendJXFZImage(short v) { setting(50, v); }
	public void GPCamSendTcOpWifi(short v) { setting(52, v); }
	public void GPCamSendUpLoadFBL(short v) { setting(54, v); }
	public void GPCamSendUpLoadTime(short v) { setting(55, v); }
	public void GPCamSendVoiceStatus(short v) { setting(56, v); }
	public void GPCamSendTipSoundStatus(short v) { setting(57, v); }

	// ---- files ----
	private String fileName(CamFile f) {
		String ext = mFileNameMapping.contains("mov") ? ".mov" : ".avi";
		return f.isVideo() ? f.name.substring(0, f.name.lastIndexOf('.')) + ext : f.name;
	}

	public void GPCamSendGetFullFileList() {
		command(i -> {
			mListed = new ArrayList<>(mFiles);
			post(i, TYPE_REPLY, MODE_PLAYBACK, 2, le(mListed.size(), 2));
			for (int first = 0; first < mListed.size(); first += 3) {
				int count = Math.min(3, mListed.size() - first);
				byte[] b = new byte[3];
				System.arraycopy(le(first, 2), 0, b, 0, 2);
				b[2] = (byte) count;
				post(i, TYPE_REPLY, MODE_PLAYBACK, 3, b);
			}
		});
	}

	private CamFile listed(int i) {
		List<CamFile> l = mListed;
		return i >= 0 && i < l.size() ? l.get(i) : null;
	}

	public int GPCamGetFileIndex(int i) {
		return i;
	}

	public String GPCamGetFileName(int i) {
		CamFile f = listed(i);
		return f == null ? "" : fileName(f);
	}

	public int GPCamGetFileSize(int i) {
		CamFile f = listed(i);
		return f == null ? 0 : f.sizeKB;
	}

	public void GPCamGetFileTime(int i, byte[] out) {
		CamFile f = listed(i);
		if (f != null)
			System.arraycopy(f.time, 0, out, 0, 6);
	}

	private byte[] pathReply(int head, int index, String path) {
		byte[] p = path.getBytes();
		byte[] b = new byte[head + 4 + p.length];
		if (head > 0)
			b[0] = 1;
		System.arraycopy(le(index, 2), 0, b, head, 2);
		System.arraycopy(le(p.length, 2), 0, b, head + 2, 2);
		System.arraycopy(p, 0, b, head + 4, p.length);
		return b;
	}

	public void GPCamSendGetFileThumbnail(int index) {
		command(i -> {
			CamFile f = listed(index);
			File dir = new File(mDownloadPath, "Thumbnail");
			dir.mkdirs();
			File t = new File(dir, "Thumbnail_" + fileName(f));
			try (FileOutputStream out = new FileOutputStream(t)) {
				out.write(jpeg(160, 90, f.isVideo() ? new Color(200, 80, 40) : new Color(40, 160, 80)));
			}
			post(i, TYPE_REPLY, MODE_PLAYBACK, 4, pathReply(0, index, t.getAbsolutePath()));
		});
	}

	public void GPCamSendGetFileRawdata(int index) {
		command(i -> {
			CamFile f = listed(index);
			File dir = new File(mDownloadPath);
			dir.mkdirs();
			File t = new File(dir, fileName(f));
			byte[] data = f.isVideo() ? new byte[f.sizeKB * 1024] : jpeg(1280, 720, new Color(40, 160, 80));
			for (int k = 0; k < data.length; k++)
				if (f.isVideo())
					data[k] = (byte) (k * 31 + index);
			// 分段写入, 下载中的文件可边下边播
			try (OutputStream out = new FileOutputStream(t)) {
				int step = Math.max(1, data.length / 10);
				for (int off = 0; off < data.length; off += step) {
					if (mAbortIndex == i || mStatus != STATUS_CONNECTED) {
						post(i, TYPE_ERROR, MODE_PLAYBACK, 5, le(ERR_WRITE, 2));
						return;
					}
					out.write(data, off, Math.min(step, data.length - off));
					out.flush();
					post(i, TYPE_REPLY, MODE_PLAYBACK, 5, new byte[]{0, (byte) ((off + step) * 100L / data.length > 100 ? 100 : (off + step) * 100L / data.length)});
					Thread.sleep(30);
				}
			}
			post(i, TYPE_REPLY, MODE_PLAYBACK, 5, pathReply(1, index, t.getAbsolutePath()));
		});
	}

	public void GPCamSendDeleteFile(int index) {
		command(i -> {
			CamFile f = listed(index);
			mFiles.remove(f);
		});
	}

	public void GPCamSendLockFile(int id, boolean lock) {
		command(i -> {
			for (CamFile f : mFiles)
				if (Integer.parseInt(f.name.replaceAll("\\D", "")) == id)
					f.time[5] = (byte) (lock ? f.time[5] | 1 : f.time[5] & ~1);
		});
	}

	// ---- playback ----
	private int playPos() {
		if (mPlayState == 1) {
			long pos = mPlayPosMs + System.currentTimeMillis() - mPlayBase;
			if (pos >= mPlayDuration * 1000L) {
				mPlayState = 3;
				mPlayPosMs = mPlayDuration * 1000L;
			}
			return (int) (Math.min(pos, mPlayDuration * 1000L) / 1000);
		}
		return (int) (mPlayPosMs / 1000);
	}

	public void GPCamSendStartPlayback(int index) {
		command(i -> {
			CamFile f = listed(index);
			mPlayFile = index;
			mPlayDuration = f.isVideo() ? 60 : 0;
			mPlayState = 1;
			mPlayPosMs = 0;
			mPlayBase = System.currentTimeMillis();
			post(i, TYPE_REPLY, MODE_PLAYBACK, 0, new byte[]{0, 0});
		});
	}

	public void GPCamSendPausePlayback() {
		command(i -> {
			if (mPlayState == 1) {
				mPlayPosMs = playPos() * 1000L;
				mPlayState = 2;
			} else if (mPlayState == 2) {
				mPlayBase = System.currentTimeMillis();
				mPlayState = 1;
			}
			post(i, TYPE_REPLY, MODE_PLAYBACK, 1, new byte[]{(byte) mPlayState, 0});
		});
	}

	public void GPCamSendStopPlayback() {
		command(i -> {
			mPlayState = 0;
			mPlayFile = -1;
			post(i, TYPE_REPLY, MODE_PLAYBACK, 6, new byte[]{0, 0});
		});
	}

	public void GPCamSendPlayPos(short sec) {
		command(i -> {
			mPlayPosMs = Math.min(sec, mPlayDuration) * 1000L;
			mPlayBase = System.currentTimeMillis();
			if (mPlayState == 3)
				mPlayState = 1;
		});
	}

	public void GPCamSendGetPlayDuration() {
		command(i -> post(i, TYPE_REPLY, MODE_EXT, 0, value(27, mPlayDuration)));
	}

	public void GPCamSendGetPlayStatus() {
		command(i -> {
			int pos = playPos();
			byte[] b = value(28, mPlayState);
			byte[] r = new byte[8];
			System.arraycopy(b, 0, r, 0, 4);
			System.arraycopy(le(pos, 4), 0, r, 4, 4);
			post(i, TYPE_REPLY, MODE_EXT, 0, r);
		});
	}

	public void GPCamSendReplayMutex(short on) {
	}

	// ---- firmware ----
	public void GPCamSendFirmwareDownload(int size, long byteSum) {
		command(i -> {
			mFwSize = size;
			mFwSum = byteSum;
			mFwData = new ByteArrayOutputStream();
			post(i, TYPE_REPLY, MODE_FIRMWARE, 0, new byte[]{0, 0});
		});
	}

	public void GPCamSendFirmwareRawData(int len, byte[] data) {
		command(i -> {
			mFwData.write(data, 0, len);
			post(i, TYPE_REPLY, MODE_FIRMWARE, 1, le(mFwData.size(), 4));
		});
	}

	public void GPCamSendFirmwareUpgrade() {
		command(i -> {
			byte[] fw = mFwData.toByteArray();
			long sum = 0;
			for (byte b : fw)
				sum += b & 0xff;
			if (fw.length != mFwSize || sum != mFwSum) {
				post(i, TYPE_ERROR, MODE_FIRMWARE, 2, le(ERR_WRITE, 2));
				return;
			}
			post(i, TYPE_REPLY, MODE_FIRMWARE, 2, new byte[]{1, 0});
		});
	}

	// ---- pictures ----
	private static byte[] jpeg(int w, int h, Color c) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(c);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.WHITE);
			g.fillRect(w / 4, h / 4, w / 2, h / 2);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The camera itself on this machine: its TCP port (link and live view) and its discovery packet. */
	static class Device {
		private static boolean sStarted;

		static synchronized void start() {
			if (sStarted)
				return;
			sStarted = true;
			final InetAddress addr = address();
			try {
				final ServerSocket server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(addr, DEVICE_PORT));
				Thread t = new Thread(() -> {
					while (true) {
						try {
							final Socket s = server.accept();
							Thread c = new Thread(() -> serve(s), "GPCam device link");
							c.setDaemon(true);
							c.start();
						} catch (Exception e) {
							return;
						}
					}
				}, "GPCam device");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				// already listening (another class loader of this JVM holds the port)
			}
			Thread gplus = new Thread(() -> {
				byte[] p = new byte[32];
				System.arraycopy("GPLUS".getBytes(), 0, p, 0, 5);
				System.arraycopy(addr.getAddress(), 0, p, 5, 4);
				System.arraycopy(MAC, 0, p, 9, 6);
				try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(addr, 0))) {
					while (true) {
						ds.send(new DatagramPacket(p, p.length, addr, DISCOVERY_PORT));
						Thread.sleep(2000);
					}
				} catch (Exception e) {
				}
			}, "GPCam GPLUS");
			gplus.setDaemon(true);
			gplus.start();
		}

		static InetAddress address() {
			try {
				return InetAddress.getByName(DEVICE_HOST);
			} catch (Exception e) {
				return InetAddress.getLoopbackAddress();
			}
		}

		/** A link stays open until either side closes it; an HTTP GET gets the live view as MJPEG. */
		private static void serve(Socket s) {
			try (Socket sock = s; InputStream in = s.getInputStream()) {
				byte[] head = new byte[4];
				int n = in.read(head);
				if (n == 4 && new String(head).equals("GET ")) {
					OutputStream out = s.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n").getBytes());
					byte[] frame = jpeg(640, 360, new Color(40, 120, 200));
					while (!sock.isClosed()) { // a live view: until the viewer closes it
						out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes());
						out.write(frame);
						out.write("\r\n".getBytes());
						out.flush();
						Thread.sleep(100);
					}
					return;
				}
				while (n >= 0)
					n = in.read(head);
			} catch (Exception e) {
			}
		}
	}
}
