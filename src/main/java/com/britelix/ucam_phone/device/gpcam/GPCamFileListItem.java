/*
 * One camera file-list entry: name, size in KB, time text, lock and parking flags, and whether a
 * thumbnail request is pending. The helper methods read only mName, giving the bare file name, the
 * picture/video split and the digit run before the extension.
 */
package com.britelix.ucam_phone.device.gpcam;

import java.io.File;

/**
 * 设备文件列表项（GPCam）
 * 名字如 "MOVI0012.avi"、"PICT0013.jpg"、"LOCK0014.mov"，编号是扩展名前的数字。
 */
class GPCamFileListItem {
    public int mFileIndex;
    public String mName;
    /** 大小，KB */
    public long mSize;
    /** "yyyy-MM-dd HH:mm:ss" */
    public String mTime;
    /** 时间字节 [5] 的 bit0：加锁 */
    public boolean mbLock;
    /** 时间字节 [5] 的 bit1：停车录像 */
    public boolean mbSsly;
    /** 缩图已向设备要过，还没收到 */
    public boolean mbThumSend;
    public String mThumPath;

    public GPCamFileListItem() {
        // Until filled in, the index is -1 and the thumbnail path is null.
        mFileIndex = -1;
        mName = "";
        mSize = 0;
        mTime = "";
        mbLock = false;
        mbSsly = false;
        mbThumSend = false;
        mThumPath = null;
    }

    public String getDisplayName() {
        return new File(mName).getName();
    }

    public boolean isVideo() {
        // Only a name ending in .jpg, in any letter case, counts as a picture; every other name
        // counts as video, with or without an extension.
        return !getDisplayName().toLowerCase().endsWith(".jpg");
    }

    /**
     * 扩展名前的数字："MOVI0012.avi" 为 "0012"；没有数字时为 ""。
     */
    public String getId() {
        String name = getDisplayName();
        // The first dot ends the id. For "MOVI0012.avi", end is 8; the loop walks back over four
        // digits to begin 4, and substring(4, 8) is "0012".
        int end = name.indexOf(".");
        if (end < 0) {
            end = name.length();
        }
        int begin = end;
        while (begin > 0 && Character.isDigit(name.charAt(begin - 1))) {
            begin--;
        }
        return name.substring(begin, end);
    }

    public boolean isProtected() {
        return mbLock;
    }

    public String getThumPath() {
        return mThumPath;
    }
}
