/*
 * Keeps per-account camera settings in one private Android SharedPreferences file, with one stored
 * value for each key constant. When a key has never been written, each getter returns either a
 * fixed default or a default chosen from the prefix of CamWrapper.m_DeviceId. initPreference
 * creates the shared instance and get() hands it out. Each setter writes one key and commits it
 * straight away. cleanspf empties that same file without needing the instance, and afterwards the
 * getters fall back to their defaults again.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import generalplus.com.GPCamLib.CamWrapper;

/**
 * A getter/setter pair serves each key; the int keys default through getInt, and the dual-stream
 * support flag is a boolean.
 */
public class GPCamPreference {

    // 录像声音
    public static final String SPF_GPCAM_LXSY = "gpcam_luxingshengyin";

    // 提示声音
    public static final String SPF_GPCAM_TSSY = "gpcam_tishishengyin";

    // 是否显示GPS开关
    public static final String SPF_GPCAM_GPS = "gpcam_xianshigps";

    // 系统声音
    public static final String SPF_GPCAM_XTSY = "gpcam_xitongshengyin";

    // 系统音量大小
    public static final String SPF_GPCAM_XTSYDX = "gpcam_xitongshengyinsize";

    // 碰撞灵敏度
    public static final String SPF_GPCAM_PZGY = "gpcam_pengzhuangganying";

    // 视频分辨率
    public static final String SPF_GPCAM_TXXG = "gpcam_tuxiangfenbianlv";

    // 视频亮度
    public static final String SPF_GPCAM_TXLD = "gpcam_tuxiangliangdu";

    // 镜像开关
    public static final String SPF_GPCAM_TXJX = "gpcam_tuxiangjingxiang";

    // 翻转开关
    public static final String SPF_GPCAM_TXFZ = "gpcam_tuxiangfanzhuan";

    // ADAS开关
    public static final String SPF_GPCAM_GDPY = "gpcam_guidaopianyi";

    // 是否支持双流
    public static final String SPF_GPCAM_SUPPORTSSLY = "gpcam_supportssly";

    // 双流参数
    public static final String SPF_SSLY_QYZL = "sica_ssly_qyzl";

    /**
     * Like the other dual-stream keys around it, the stored name starts with sica_ rather than
     * gpcam_. The string value decides which entry is read, so changing it makes values saved
     * under the old name unreachable.
     */
    public static final String SPF_SSLY_YDZC = "sica_ssly_ldzc";

    public static final String SPF_SSLY_PZZC = "sica_ssly_pzzc";

    public static final String SPF_SSLY_GJDY = "sica_ssly_gjdy";

    public static final String SPF_SSLY_GJSJ = "sica_ssly_gjsj";

    public static final String SPF_SSLY_SDMS = "sica_ssly_sdms";

    // 开机提示音
    public static final String SPF_GPCAM_QDSY = "gpcam_kaijitishiying";

    // 按键上传图片
    public static final String SPF_GPCAM_KEYUPLOADPIC = "gpcam_anjiantupianshangchuan";

    // G-sensor上传图片
    public static final String SPF_GPCAM_COLLISIONUPLOADPIC = "gpcam_pengzhangshangchuan";

    //上传视频时长
    public static final String SPF_GPCAM_UPLOADTIME = "gpcam_uploadvideotime";

    //上传分辨率
    public static final String SPF_GPCAM_UPLOADRESOLUTION = "gpcam_uploadvideofenbianlv";

    //语音开关
    public static final String SPF_GPCAM_VOICESWITCH = "gpcam_voiceswitch";

    //语音上传图片开关
    public static final String SPF_GPCAM_VOICEUPLOADPIC = "gpcam_voiceuploadpic";

    //语音上传视频开关
    public static final String SPF_GPCAM_VOICEUPLOADVIDEO = "gpcam_voiceuploadvideo";

    /**
     * Opened once in the constructor and never reassigned; every getter and setter reads or writes
     * through it.
     */
    private SharedPreferences mPreference;

    /**
     * Stays null until initPreference runs. Each later call replaces it, so every later get()
     * caller sees the newest account's file.
     */
    private static GPCamPreference sPreference = null;

    /**
     * Returns null before initPreference has been called, so callers must initialise first or
     * guard against null.
     */
    public static GPCamPreference get() {
        return sPreference;
    }

    /**
     * Builds a new instance on every call with no check for an existing one; calling it again for
     * another account moves all users of get() over to that account's file.
     */
    public static void initPreference(Context context, String accountname) {
        sPreference = new GPCamPreference(context, accountname);
    }

    /**
     * 初始化
     * @param context
     * @param accountname
     */
    public GPCamPreference(Context context, String accountname) {
        // The file name is the account name plus a fixed suffix, so account "abc" maps to
        // "abc_spfclient". MODE_PRIVATE keeps the file readable only by this app.
        mPreference = context.getSharedPreferences(accountname + "_spfclient",
                Context.MODE_PRIVATE);
    }

    /**
     * 清空本地配置
     *
     * @param context
     * @param accountname
     */
    public static void cleanspf(Context context, String accountname) {
        // An empty or null account name, or a null context, returns without touching any file.
        if (TextUtils.isEmpty(accountname) || context == null)
            return;
        // Uses the same naming rule as the constructor, so it clears exactly the file that an
        // instance for this account reads.
        SharedPreferences mSpf = context.getSharedPreferences(accountname + "_spfclient",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSpf.edit();
        editor.clear();
        // commit writes synchronously, so when this method returns, every key including the
        // dual-stream ones is gone and each getter returns its default.
        editor.commit();
    }

    // 录像声音默认值:1
    public int getGpcamLxsy() {
        int defaultLxsy = 1;
        return mPreference.getInt(SPF_GPCAM_LXSY, defaultLxsy);
    }

    public void setGpcamLxsy(int lxsy) {
        // Each setter follows this pattern: a fresh editor, one put, and a synchronous commit on
        // the calling thread. The boolean result of commit is ignored, so a failed write goes
        // unnoticed.
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_LXSY, lxsy);
        edit.commit();
    }

    // 提示声音默认值:0
    public int getGpcamTssy() {
        int defaultTssy = 0;
        return mPreference.getInt(SPF_GPCAM_TSSY, defaultTssy);
    }

    public void setGpcamTssy(int tssy) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_TSSY, tssy);
        edit.commit();
    }

    // 是否显示GPS默认值:0
    public int getGpcamShowGps() {
        int defaultpreferGpcamShowGps = 0;
        return mPreference.getInt(SPF_GPCAM_GPS, defaultpreferGpcamShowGps);
    }

    public void setGpcamShowGps(int isshow) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_GPS, isshow);
        edit.commit();
    }

    // 系统声音默认值:1
    public int getGpcamXtsy() {
        int defaultXtsy = 1;
        return mPreference.getInt(SPF_GPCAM_XTSY, defaultXtsy);
    }

    public void setGpcamXtsy(int xtsy) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_XTSY, xtsy);
        edit.commit();
    }

    //系统声音大小 默认40
    public int getGpcamXtsySize() {
        int defaultPreferGpcamPzgy = 40;
        return mPreference.getInt(SPF_GPCAM_XTSYDX, defaultPreferGpcamPzgy);
    }

    public void setGpcamXtsySize(int xtsydx) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_XTSYDX, xtsydx);
        edit.commit();
    }

    // 视频分辨率默认值:1167、1177开头的设备为1，其它为0
    public int getGpcamTxxg() {
        int defaultTxxg = 0;
        // The default is recomputed on every call from the current device id. Ids starting "1167"
        // or "1177" give 1, so "1167A" gives 1 and "2010" gives 0. m_DeviceId must be non-null
        // here, or startsWith throws a NullPointerException.
        if (CamWrapper.m_DeviceId.startsWith("1167")
                || CamWrapper.m_DeviceId.startsWith("1177")) {
            defaultTxxg = 1;
        }
        // Once a value has been stored, it wins and the device prefix no longer matters.
        return mPreference.getInt(SPF_GPCAM_TXXG, defaultTxxg);
    }

    public void setGpcamTxxg(int txxg) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_TXXG, txxg);
        edit.commit();
    }

    // 视频亮度默认值:50
    public int getGpcamTxld() {
        int defaultTxld = 50;
        return mPreference.getInt(SPF_GPCAM_TXLD, defaultTxld);
    }

    public void setGpcamTxld(int txld) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_TXLD, txld);
        edit.commit();
    }

    // 镜像开关默认值:0
    public int getGpcamTxjx() {
        int defaultTxjx = 0;
        return mPreference.getInt(SPF_GPCAM_TXJX, defaultTxjx);
    }

    public void setGpcamTxjx(int txjx) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_TXJX, txjx);
        edit.commit();
    }

    // 翻转开关默认值:0
    public int getGpcamTxfz() {
        int defaultTxfz = 0;
        return mPreference.getInt(SPF_GPCAM_TXFZ, defaultTxfz);
    }

    public void setGpcamTxfz(int txfz) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_TXFZ, txfz);
        edit.commit();
    }

    // ADAS开关默认值:0
    public int getGpcamAdas() {
        int defaultAdas = 0;
        // The ADAS switch lives under the SPF_GPCAM_GDPY key, so code reading that key directly
        // gets this same value.
        return mPreference.getInt(SPF_GPCAM_GDPY, defaultAdas);
    }

    public void setGpcamAdas(int adas) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_GDPY, adas);
        edit.commit();
    }

    //碰撞灵敏度开关 默认2
    public void setGpcamGsensorStatus(int status) {
        // Stored under SPF_GPCAM_PZGY; getGpcamGsensorStatus reads that key back with a fallback
        // of 2.
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_PZGY, status);
        edit.commit();
    }

    //碰撞灵敏度开关 默认2
    public int getGpcamGsensorStatus() {
        int defaultPreferGsensorStatus = 2;
        return mPreference.getInt(SPF_GPCAM_PZGY, defaultPreferGsensorStatus);
    }

    //支持双流 默认false
    public boolean getSupportssly() {
        // This is the only key stored as a boolean. Reading it with getInt, or writing one of the
        // int keys with putBoolean, would make SharedPreferences throw a ClassCastException on the
        // next typed read.
        return mPreference.getBoolean(SPF_GPCAM_SUPPORTSSLY, false);
    }

    public void setSupportssly(boolean supportssly) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putBoolean(SPF_GPCAM_SUPPORTSSLY, supportssly);
        edit.commit();
    }

    //默认1
    public int getSslyQyzlLevel() {
        // The dual-stream getters use fixed defaults that do not depend on the device id, unlike
        // the resolution and voice defaults.
        return mPreference.getInt(SPF_SSLY_QYZL, 1);
    }

    //默认0
    public int getSslyYdzc() {
        return mPreference.getInt(SPF_SSLY_YDZC, 0);
    }

    //默认1
    public int getSslyPzzc() {
        return mPreference.getInt(SPF_SSLY_PZZC, 1);
    }

    //默认2
    public int getSslyGjdy() {
        return mPreference.getInt(SPF_SSLY_GJDY, 2);
    }

    //默认4
    public int getSslyGjsj() {
        return mPreference.getInt(SPF_SSLY_GJSJ, 4);
    }

    //默认1
    public int getSslySdms() {
        return mPreference.getInt(SPF_SSLY_SDMS, 1);
    }

    /**
     * The dual-stream setters store the int exactly as given, with no range check, so whatever the
     * caller passes is what the getters later return.
     */
    public void setSslyQyzlLevel(int level) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_SSLY_QYZL, level);
        edit.commit();
    }

    public void setSslyYdzc(int ydzc) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_SSLY_YDZC, ydzc);
        edit.commit();
    }

    public void setSslyPzzc(int pzzc) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_SSLY_PZZC, pzzc);
        edit.commit();
    }

    public void setSslyGjdy(int gjdy) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_SSLY_GJDY, gjdy);
        edit.commit();
    }

    public void setSslyGjsj(int gjsj) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_SSLY_GJSJ, gjsj);
        edit.commit();
    }

    public void setSslySdms(int sdms) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_SSLY_SDMS, sdms);
        edit.commit();
    }

    //开机提示音 默认1
    public int getBootSound() {
        // The fallback is 1 for every device; only a stored value changes it.
        return mPreference.getInt(SPF_GPCAM_QDSY, 1);
    }

    public void setBootSound(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_QDSY, value);
        edit.commit();
    }

    //按键图片上传 默认0
    public int getKeyUploadPic() {
        // Key-press and collision picture uploads both default to 0, so they stay off until a
        // setter stores another value.
        return mPreference.getInt(SPF_GPCAM_KEYUPLOADPIC, 0);
    }

    //按键图片上传 默认0
    public void setKeyUploadPic(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_KEYUPLOADPIC, value);
        edit.commit();
    }

    //G-sensor上传图片 默认0
    public int getCollisionUploadPic() {
        return mPreference.getInt(SPF_GPCAM_COLLISIONUPLOADPIC, 0);
    }

    //G-sensor上传图片 默认0
    public void setCollisionUploadPic(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_COLLISIONUPLOADPIC, value);
        edit.commit();
    }

    //获取上传时长，默认1
    public int getGpcamUploadTime() {
        // Both upload settings store raw ints. What a given number means is decided by the
        // callers, not here.
        return mPreference.getInt(SPF_GPCAM_UPLOADTIME, 1);
    }

    public void setGpcamUploadTime(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_UPLOADTIME, value);
        edit.commit();
    }

    //获取上传视频分辨率，默认0
    public int getGpcamUploadResolution() {
        return mPreference.getInt(SPF_GPCAM_UPLOADRESOLUTION, 0);
    }

    public void setGpcamUploadResolution(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_UPLOADRESOLUTION, value);
        edit.commit();
    }

    //获取语音开关默认值
    public int getVoiceSwitch() {
        int defValue = 0;
        // Only ids starting "4247D" turn the voice switch on by default. "4247DX" gives 1, while
        // "4247C" and "1167A" give 0.
        if (CamWrapper.m_DeviceId.startsWith("4247D")){
            defValue = 1;
        }
        return mPreference.getInt(SPF_GPCAM_VOICESWITCH, defValue);
    }

    public void setVoiceSwitch(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_VOICESWITCH, value);
        edit.commit();
    }

    //获取语音上传图片开关默认值
    public int getVoiceUploadPic() {
        int defValue = 0;
        // Three prefixes give a default of 1. "1177B" and "4247D1" give 1, while "4247A" gives 0
        // because the check needs the full "4247D". As with the other device checks, a null
        // m_DeviceId throws here.
        if (CamWrapper.m_DeviceId.startsWith("1167")
                || CamWrapper.m_DeviceId.startsWith("1177") || CamWrapper.m_DeviceId.startsWith("4247D")){
            defValue = 1;
        }
        return mPreference.getInt(SPF_GPCAM_VOICEUPLOADPIC, defValue);
    }

    public void setVoiceUploadPic(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_VOICEUPLOADPIC, value);
        edit.commit();
    }

    //获取语音上传视频开关默认值
    public int getVoiceUploadVideo() {
        // The voice video upload defaults to 1 for every device, while the voice picture upload
        // above defaults to 1 only for the listed prefixes.
        int defValue = 1;
        return mPreference.getInt(SPF_GPCAM_VOICEUPLOADVIDEO, defValue);
    }

    public void setVoiceUploadVideo(int value) {
        SharedPreferences.Editor edit = mPreference.edit();
        edit.putInt(SPF_GPCAM_VOICEUPLOADVIDEO, value);
        edit.commit();
    }
}
