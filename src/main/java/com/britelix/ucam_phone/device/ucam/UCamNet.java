/*
 * Shares files between devices on the same Wi-Fi or hotspot network over plain TCP, and keeps that
 * service in step with the Wi-Fi state. A server thread binds the first free port from 9600 to
 * 9699. It hands each accepted connection to a worker that reads one file-name line, searches the
 * update folder tree for that name, and replies with an 8-byte length followed by the raw bytes.
 * The receiving side parses an "address@port@name" string, sends the name, reads the length and
 * streams the rest into a file under a chosen folder. A broadcast receiver starts or stops the
 * server as connectivity and hotspot state change, and the send methods announce the server's
 * address and port through the UCamClient command channel.
 */
package com.britelix.ucam_phone.device.ucam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.britelix.carcamera.ucamclient.Log;
import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.utils.IniUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class UCamNet {
    private final static String TAG = "Hz-client";
    /**
     * Gates only the debug log lines in the transfer code; the checkUpdate and send methods log
     * regardless.
     */
    private static boolean DEBUG;

    private Context mContext;
    private boolean mbRegisterWiFiReceiver = false;
    private Handler mHandler;
    private FolderShareServerThread mServerThread = null;

    /**
     * Each construction writes the device's sn, imei, version and vercode into the network
     * parameter ini file and saves it at once.
     */
    public UCamNet(Context context) {
        mHandler = new Handler();
        mContext = context;
        // 更新网络配置
        IniUtils ini = new IniUtils(MainUtils.getNetParamFile(context));
        ini.set("sys","sn",MainUtils.getSN(context));
        ini.set("sys","imei",MainUtils.getIMEI(context));
        ini.set("sys","version",MainUtils.getVersion(context));
        ini.set("sys","vercode",MainUtils.getVersionCode(context));
        ini.save();
    }


    public int getFileServerPort() {
        // Read into a local because the receiver thread can set the field to null between the
        // check and the call. Yields 0 with no thread and -1 from a thread without a socket, so
        // callers treat any value <= 0 as "not serving".
        FolderShareServerThread serverThread = mServerThread;
        if (serverThread != null) {
            return serverThread.getServerPort();
        }
        return 0;
    }

    public String getFileServerAddress() {
        // When this device is the access point, peers reach it on the hotspot interface, so that
        // address wins over the station address.
        if (WiFiManager.isWiFiApEnabled(mContext)) {
            return WiFiManager.getWiFiApIpAddress(mContext);
        } else {
            return WiFiManager.getWiFiIpAddress(mContext);
        }
    }


    public synchronized void startFileServerThread() {
        // A thread that isRunning reports false for is closed and dropped first, because a Java
        // Thread can never be started twice. That includes one that has finished, failed to bind,
        // or not bound yet.
        FolderShareServerThread serverThread = mServerThread;
        if (serverThread != null && !serverThread.isRunning()) {
            stopFileServerThread();
        }

        if (mServerThread == null) {
            mServerThread = new FolderShareServerThread(MainUtils.getUpdatePath(mContext));
        }
        // start() on an already started thread throws IllegalThreadStateException, which this
        // catch swallows.
        try {
            if (!mServerThread.isRunning()) {
                mServerThread.start();
            }
        } catch (Exception e) {

        }
        // Waits at most 20 × 50 ms = 1 s for the socket to bind, so a caller can read a real port
        // straight after this returns. It stops early if the thread dies, for example when every
        // port in the range is taken.
        for (int i = 20; i > 0; i--) {
            if (!mServerThread.isAlive() || mServerThread.getServerPort() >= 0)
                break;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    public synchronized void stopFileServerThread() {
        if (mServerThread != null) {
            // close sets the exit flag and closes the listening socket, which makes the blocked
            // accept() throw and ends the server loop.
            mServerThread.close();
            mServerThread = null;
        }
    }

    public void startWiFiManager() {
        // With the hotspot on, peers join this device, so no station connection is needed.
        if (WiFiManager.isWiFiApEnabled(mContext)) {
            return;
        }

        if (!WiFiManager.isWiFiEnabled(mContext)) {
            WiFiManager.openWiFi(mContext);
            // Counts from 50 down to 0 inclusive: up to 51 polls 100 ms apart, about 5 s, before
            // giving up silently.
            for (int i = 50; i >= 0; i--) {
                if (WiFiManager.isWiFiEnabled(mContext)) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        if (WiFiManager.isWiFiEnabled(mContext) && !WiFiManager.isWiFiConnected(mContext)) {
            // Adding the network runs on its own thread so this caller does not block while
            // WiFiManager works.
            new Thread() {
                @Override
                public void run() {
                    WiFiManager.addLikeWiFiNetwork(mContext, "sica_camap", "12345678",
                            WiFiManager.WifiSecurityType.WIFICIPHER_NOPASS);
                    return;
                }
            }.start();
        }
    }

    public void stopWiFiManager() {
        WiFiManager.removeWiFiNetwork(mContext);
    }

    public void registerWiFiReceiver() {
        // The flag keeps the receiver from being registered twice. Unregistering a receiver that
        // is not registered throws IllegalArgumentException, so the same flag guards
        // unregisterWiFiReceiver.
        if (!mbRegisterWiFiReceiver) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            mContext.registerReceiver(mWIFIReceiver, intentFilter);
            mbRegisterWiFiReceiver = true;
        }
    }

    public void unregisterWiFiReceiver() {
        if (mbRegisterWiFiReceiver) {
            mContext.unregisterReceiver(mWIFIReceiver);
            mbRegisterWiFiReceiver = false;
        }
    }

    final BroadcastReceiver mWIFIReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                // This branch acts only while Wi-Fi is enabled. A broadcast that arrives with
                // Wi-Fi switched off changes nothing here.
                if (WiFiManager.isWiFiEnabled(mContext)) {
                    if (WiFiManager.isWiFiConnected(mContext)) {
                        startFileServerThread();
                    } else {
                        stopFileServerThread();
                        if (UCamClient.get().isStarted()) {
                            UCamClient.get().stopClient();
                        }
                    }
                }
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // 13: hotspot enabled, 11: hotspot disabled
                int state = intent.getIntExtra("wifi_state", -1);
                // State 13 alone is not trusted; the hotspot must also report enabled before the
                // server starts.
                if (state == 13 && WiFiManager.isWiFiApEnabled(mContext)) {
                    startFileServerThread();
                } else if (state == 11) {
                    stopFileServerThread();
                    if (UCamClient.get().isStarted()) {
                        UCamClient.get().stopClient();
                    }
                }
            }
        }
    };

    /**
     * Owns the listening socket. isRunning, getServerPort and close are called from other threads
     * while run blocks in accept.
     */
    class FolderShareServerThread extends Thread {
        private String mRootPath;
        private boolean mbServerExitFlag = false;
        private boolean mbServerRunning = false;
        ServerSocket mServerSocket = null;

        public FolderShareServerThread(String rootPath) {
            mRootPath = rootPath;
        }

        @Override
        public void run() {
            Socket socket;
            mbServerRunning = true;
            // Tries each port from 9600 to 9699 until one binds. If all 100 fail, the socket stays
            // null, the accept loop is skipped and getServerPort keeps returning -1.
            for (int port = 9600; mServerSocket == null && port < 9700; ++port) {
                try {
                    mServerSocket = new ServerSocket(port);
                } catch (IOException ioexception2) {
                }
            }
            try {
                // Ends when close sets the flag, or when accept throws because close shut the
                // socket (a SocketException, an IOException).
                for (; !mbServerExitFlag && mServerSocket != null; ) {
                    socket = mServerSocket.accept();
                    // Each connection gets its own thread, so a slow transfer never holds up the
                    // next accept.
                    new FolderShareThread(socket, mRootPath).start();
                }
            } catch (IOException ioexception1) {
                ioexception1.printStackTrace();

            } finally {
                try {
                    if (mServerSocket != null && !mServerSocket.isClosed()) {
                        mServerSocket.close();
                        mServerSocket = null;
                    }
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
                // Cleared last so isRunning reports false and startFileServerThread will build a
                // fresh thread next time.
                mbServerRunning = false;

            }
        }

        public boolean isRunning() {
            return mbServerRunning && mServerSocket != null;
        }

        public int getServerPort() {
            // Local copy for the same reason as in getFileServerPort: close may null the field at
            // any moment.
            ServerSocket serverSocket = mServerSocket;
            if (serverSocket != null)
                return serverSocket.getLocalPort();
            return -1;
        }

        public void close() {
            mbServerExitFlag = true;
            try {
                if (mServerSocket != null && !mServerSocket.isClosed()) {
                    mServerSocket.close();
                    mServerSocket = null;
                }
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }

    }

    /**
     * Serves exactly one request per connection and then closes the socket.
     */
    class FolderShareThread extends Thread {
        private String downloadRoot = null;
        private Socket socket = null;

        public FolderShareThread(Socket socket, String rootPath) {
            this.socket = socket;
            downloadRoot = rootPath;
        }

        /**
         * Depth-first walk that appends the absolute path of every non-directory entry. Folders
         * that are missing or unreadable, or for which listFiles returns null, are skipped without
         * error.
         */
        private void scanFolder(String path, ArrayList<String> vec) {
            if (TextUtils.isEmpty(path))
                return;
            File folder = new File(path);

            File[] filter;
            if (folder.exists() && folder.canRead()) {
                filter = folder.listFiles();
                if (filter != null) {
                    for (int i = 0; i < filter.length; i++) {
                        if (filter[i].isDirectory()) {
                            String fs = filter[i].getAbsolutePath();
                            scanFolder(fs, vec);
                        } else {
                            vec.add(filter[i].getAbsolutePath());
                        }
                    }
                }
            }
        }

        /**
         * Matches only the last name component, so a request such as "sub/a.jpg" never matches.
         * The whole tree is rescanned for each request. If root/x/img.jpg and root/y/img.jpg both
         * exist, whichever listFiles yields first is served.
         */
        private String getFilePath(String fileName) {
            File file;
            if (TextUtils.isEmpty(fileName))
                return null;

            ArrayList<String> FileList = new ArrayList<String>();
            scanFolder(downloadRoot, FileList);
            for (int i = 0; i < FileList.size(); i++) {
                file = new File(FileList.get(i));
                if (fileName.equals(file.getName())) {
                    return file.getAbsolutePath();
                }
            }
            return null;
        }

        /**
         * -1 marks a missing file; the caller still sends it as the length header.
         */
        private long getFileLength(String filePath) {
            if (TextUtils.isEmpty(filePath))
                return -1;
            File file = new File(filePath);
            if (!file.exists())
                return -1;
            return file.length();
        }

        private static final int Buffer = 1024 * 8;

        /**
         * Copies in 8 KB chunks. Closing ds also closes the socket's output stream, and that end
         * of stream is how the receiver knows the data is complete.
         */
        private boolean sendFile(DataOutputStream ds, String file) {
            if (file == null || file.length() == 0)
                return false;
            FileInputStream fs = null;
            try {
                fs = new FileInputStream(file);
                byte bufferSend[] = new byte[Buffer];
                for (; ; ) {
                    int read = fs.read(bufferSend);
                    if (read < 0) {
                        break;
                    }
                    ds.write(bufferSend, 0, read);
                    ds.flush();
                }
                ds.close();
                fs.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }

        /**
         * Protocol: read one line holding the name, then reply with writeLong(length) and the
         * bytes. For a 20000-byte file the peer gets 8 header bytes, then chunks of 8192, 8192 and
         * 3616. If the name is not found, nothing is written and the peer's readLong sees end of
         * stream.
         */
        public void sendFolder() throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
            DataOutputStream ds = new DataOutputStream(socket.getOutputStream());
            String fileName = null;
            String filePath = null;
            boolean succeed = false;
            long resp = 0;
            try {
                fileName = br.readLine();
                filePath = getFilePath(fileName);
                if (!TextUtils.isEmpty(filePath)) {
                    resp = getFileLength(filePath);
                    ds.writeLong(resp);
                    ds.flush();
                    // A -1 header (file gone between the scan and the length check) is sent but no
                    // body follows.
                    if (resp >= 0) {
                        succeed = sendFile(ds, filePath);
                    }
                }
                if (!succeed) {
                    if (DEBUG) {
                        Log.d(TAG, "download  failed " + fileName);
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            } finally {
                // The socket is closed on every path, whether the send succeeded, failed or threw.
                socket.close();
            }
        }

        public void run() {
            try {
                sendFolder();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Thread.run with no Runnable target does nothing, so this call has no effect.
            super.run();
        }
    }

    public void DownLoadFile(String downloadInfo, String downloadPath) {
        if (DEBUG)
            Log.d(TAG, "DownLoadFile  " + downloadInfo);
        if (TextUtils.isEmpty(downloadInfo) || TextUtils.isEmpty(downloadPath))
            return;

        String addr = null;
        String port = null;
        String fileName = null;
        //downloadInfo  IP@PORT@FileName
        String[] params = downloadInfo.split("@");
        if (TextUtils.isEmpty(params[0]) || TextUtils.isEmpty(params[1])
                || TextUtils.isEmpty(params[2]))
            return;
        addr = params[0];
        port = params[1];
        fileName = params[2];
        // A port that is not numeric throws NumberFormatException from the FileRecvThread
        // constructor, on the calling thread.
        new FileRecvThread(addr, port, downloadPath, fileName).start();
    }

    class FileRecvThread extends Thread {
        private String addr = null;
        private int port;
        private String downloadPath = null;
        private String downloadFile = null;

        public FileRecvThread(String addr, String port, String downloadPath,
                              String downloadFile) {
            this.addr = addr;
            this.port = Integer.valueOf(port);
            this.downloadPath = downloadPath;
            this.downloadFile = downloadFile;
        }

        /**
         * PrintWriter ends the name with the platform line separator; the server's readLine
         * accepts either "\n" or "\r\n". readLong throws EOFException if the server closes without
         * replying.
         */
        private long request(Socket socket, String downloadFile)
                throws IOException {
            DataInputStream ds = new DataInputStream(
                    socket.getInputStream());
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                    socket.getOutputStream()));
            pw.println(downloadFile);
            pw.flush();
            return ds.readLong();
        }

        private static final int Buffer = 1024 * 8;

        /**
         * Canonical paths resolve ".." and symbolic links, and the trailing separator stops
         * "/d/dl" from accepting "/d/dl2/x". A file name of "../x" under "/d/dl" resolves to
         * "/d/x" and is rejected before any request is sent.
         */
        private boolean isInsideDownloadPath(String filePath) throws IOException {
            String base = new File(downloadPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }

        /**
         * Reads until the server closes the stream; the length header does not limit how much is
         * written. An existing file with the same name is overwritten. On failure the partial file
         * is deleted and the exception rethrown.
         */
        private void receiveFile(Socket s, String downloadPath) throws Exception {
            BufferedInputStream bf = new BufferedInputStream(
                    s.getInputStream());
            FileOutputStream fs = new FileOutputStream(downloadPath);
            try {
                byte bufferReceive[] = new byte[Buffer];
                for (int read = 0; (read = bf.read(bufferReceive)) >= 0; ) {
                    fs.write(bufferReceive, 0, read);
                    fs.flush();
                }
                fs.close();
            } catch (Exception e) {
                fs.close();
                new File(downloadPath).delete();
                throw e;
            }
            bf.close();
            if (DEBUG)
                Log.d(TAG, "success receiveFile  " + downloadPath);
        }

        public void run() {
            try {
                // The connection is opened before the path check, and the finally block closes it
                // even when the check rejects the name.
                Socket s = new Socket(addr, port);
                try {
                    String downloadPathFile = downloadPath + File.separator + downloadFile;
                    if (isInsideDownloadPath(downloadPathFile)) {
                        long resp = request(s, downloadFile);
                        // A negative length means the server found the name but could not read its
                        // size, so nothing is received.
                        if (resp >= 0) {
                            receiveFile(s, downloadPathFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    s.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Only logs the package list and type; no update work happens here.
     */
    public void checkUpdateApp(String numsPkgs, int type) {
        Log.d(TAG, "checkUpdateApp " + numsPkgs);
        try {
            Log.d(TAG,"checkUpdateApp type "+type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as sendUserImage but for the dog data archive, sent with command code 1001.
     */
    private void checkUpdateDogData(String numsPkgs){
        Log.d(TAG, "checkUpdateDogData " + numsPkgs);
        if (getFileServerPort() <= 0) {
            startFileServerThread();
        }
        String path = MainUtils.getUpdatePath(mContext) + File.separator+"sicadog.zip";
        String file = "";
        if(new File(path).exists()){
            file = getFileServerAddress() + "@" + getFileServerPort() + "@"+"sicadog.zip";
        }
        Log.d(TAG, "send file " + file);
        UCamClient.get().sendCmdData(UCamClient.TCP_USER_SENDFILE, 1001, file);

    }

    public void checkUpdateFile(String numsPkgs, int type) {
        Log.d(TAG, "checkUpdateFile " + numsPkgs);
        // Runs on a new thread because sendUserImage may wait up to 1 s in startFileServerThread.
        // Only type 1003 does anything.
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 1003:
                        UCamNet.this.sendUserImage();
                        break;
                }
            }
        }).start();
    }

    public void sendUserImage() {
        // The server is started on demand so the advertised port is a bound one.
        if (getFileServerPort() <= 0) {
            startFileServerThread();
        }
        String path = MainUtils.getUpdatePath(mContext) + File.separator+"user_img.jpg";
        String file = "";
        if(new File(path).exists()){
            file = getFileServerAddress() + "@" + getFileServerPort() + "@"+"user_img.jpg";
        }
        Log.d(TAG, "send file " + file);
        UCamClient.get().sendCmdData(UCamClient.TCP_USER_SENDFILE, 1003, file);
    }
}
