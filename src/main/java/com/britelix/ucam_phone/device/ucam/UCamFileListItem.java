/*
 * Holds one camera file as its raw name, its file mode and a check flag, and reads every other
 * property from fixed positions in the name. Characters 0-3 are a prefix, where LOCK means
 * protected; 4-23 hold the date-time text; SSLY at 24 marks ssly; the four characters before the
 * first dot are the id. A MOVI-prefixed name ending 0123.MP4 gives id 0123 and file name
 * MOVI0123.MP4.
 */
package com.britelix.ucam_phone.device.ucam;

import com.britelix.carcamera.ucamclient.UCamClient;

/**
 * 文件列表项
 */
class UCamFileListItem {
    private String mName;
    private int mMode;
    private boolean mbCheck;

    public UCamFileListItem(String name, int mode){
        mbCheck = false;
        mName = name;
        mMode = mode;
    }

    public void setName(String name){
        mName = name;
    }

    public int getMode(){
        return mMode;
    }

    public String getName(){
        return mName;
    }

    public String getId(){
        if (mName != null){
            // Without a dot, indexOf returns -1 and substring throws.
            return mName.substring(mName.indexOf(".")-4, mName.indexOf("."));
        }
        return null;
    }

    public String getFileName(){
        if (mName != null){
            return mName.substring(0, 4) + mName.substring (mName.indexOf(".")-4, mName.length());
        }
        return null;
    }

    public String getDataTime(){
        if (mName != null){
            return mName.substring(4, 24);
        }
        return null;
    }

    public boolean isProtected(){
        if (mName != null){
            return mName.startsWith("LOCK");
        }
        return false;
    }

    public boolean isSsly(){
        if (mName != null){
            return mName.startsWith("SSLY", 24);
        }
        return false;
    }

    public void setCheck(boolean check){
        mbCheck = check;
    }

    public boolean isChecked(){
        return mbCheck;
    }

    public boolean isVideo(){
        return (mMode == UCamClient.FILE_MODE_FRONT_VIDEO || mMode == UCamClient.FILE_MODE_REAR_VIDEO);
    }
}
