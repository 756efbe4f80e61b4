/*
 * Gets the phone app's update description from a JSON form post, or failing that from a text page,
 * downloads the named APK into the update directory, and checks it by package version code and an
 * optional MD5 before opening the system installer. getPhoneAppInfo picks the source, and
 * checkupdatephone chains lookup, download, verification and install. Callers rely on version code
 * 0 to mean an APK is unreadable or belongs to another package. Also sorts the ROM into MIUI, EMUI
 * or Flyme from system properties, and can install silently through a root shell.
 */
package com.britelix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.britelix.carcamera.ucamclient.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Filled by either update parser; a field whose key is absent keeps its default of null, 0 or
     * false.
     */
    public static class UpdateInfo {
        public String filename;   //下载文件名
        public String md5;        //下载文件的md5值
        public int vercode;       //下载文件的版本号
        public boolean bforce;    //是否强制更新
        public String downurl;    //下载文件链接
        /**
         * Set true only by the JSON parser; the text page parser leaves it false.
         */
        public boolean usedurl = false;
        public String updateinfo; //新版本更新描述信息
    }

    public final static String SYS_MIUI = "sys_miui";
    public final static String SYS_EMUI = "sys_emui";
    public final static String SYS_FLYME = "sys_flyme";

    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
    private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";

    /**
     * Tests MIUI properties first, then EMUI, then the Flyme display id, and returns the first
     * match, or an empty string when none match or a lookup throws.
     */
    public static String getSystem(){
        String SYS = "";
        try{
            if(!TextUtils.isEmpty(MainUtils.getProperty(KEY_MIUI_VERSION_CODE,null))||!TextUtils.isEmpty(MainUtils.getProperty(KEY_MIUI_VERSION_NAME,null))||!TextUtils.isEmpty(MainUtils.getProperty(KEY_MIUI_INTERNAL_STORAGE,null))){
                SYS = SYS_MIUI;
            }else if(!TextUtils.isEmpty(MainUtils.getProperty(KEY_EMUI_API_LEVEL,null))||!TextUtils.isEmpty(MainUtils.getProperty(KEY_EMUI_VERSION,null))||!TextUtils.isEmpty(MainUtils.getProperty(KEY_EMUI_CONFIG_HW_SYS_VERSION,null))){
                SYS = SYS_EMUI;
            }else if(getMeizuFlymeOSFlag().toLowerCase().contains("flyme")){
                SYS = SYS_FLYME;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return SYS;
    }

    public static String getMeizuFlymeOSFlag() {
        return MainUtils.getProperty("ro.build.display.id", "");
    }

    /**
     * Returns the response body with every line ending in '\n', or null for an empty URL, a status
     * other than 200, or any I/O failure. Only a connect timeout is set.
     */
    public static String getHtmlFormUrl(String pathUrl) {
        if (TextUtils.isEmpty(pathUrl)) {
            return null;
        }

        InputStream inStream = null;
        try {
            URL url = new URL(pathUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

            // A non-200 status returns before the body stream is opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            inStream = conn.getInputStream();
            if (inStream != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                String inputLine;
                StringBuilder sb = new StringBuilder();
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine + '\n');
                }
                inStream.close();
                return sb.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Saves urlStr into savePath/fileName and returns true only after the whole body has been
     * copied; a false return may leave a partial file or none.
     */
    public static boolean downLoadFromUrl(String urlStr, String fileName, String savePath)
    {
        // Keeps the target inside savePath by rejecting names with a directory part or dot names.
        if (!isPlainFileName(fileName)) {
            return false;
        }

        File filePath = new File(savePath);
        if(!filePath.exists()){
            filePath.mkdirs();
        }

        // Any earlier copy is deleted before connecting, so a failed download does not leave the
        // old file behind.
        File file = new File(filePath+File.separator+fileName);
        if(file.exists()){
            file.delete();
        }

        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");

            inStream = conn.getInputStream();
            if (inStream != null) {

                // Copies in 1 KB chunks until read reports end of stream with -1.
                byte[] buffer = new byte[1024];
                int length=0;

                fs = new FileOutputStream(file);
                while( (length = inStream.read(buffer)) != -1){
                    fs.write(buffer, 0, length);
                }
                fs.close();
                inStream.close();
                return true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fs != null) {
                    fs.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 新的更新url 返回下载文件的一些配置信息 通过json解析
     * @param context
     * @return
     * 成功返回填好的UpdateInfo
     * 失败返回null
     */
    public static UpdateInfo getAppInfoFromNewUrl(Context context){
        // Stays null on no network, a short or empty reply, a code other than 1, a different
        // product id, or a JSON error.
        UpdateInfo updateinfo = null;
        if (!WiFiManager.isNetworkAvailable(context))
            return updateinfo;

        // The form carries the product id and the running version code as text, for example
        // "100000" and "5".
        Map contentMap = new HashMap();
        contentMap.put("productid", "100000"); //手机
        contentMap.put("vercode", MainUtils.getVersionCode(context)+"");

        String retStr = HttpUtils.submitText("http://sns.update-server.example/api/new/app-update.php", contentMap);
        // Replies of four characters or fewer are not parsed, so the result stays null.
        if(!TextUtils.isEmpty(retStr)&&retStr.length()>4){
            try {
                JSONObject json = new JSONObject(retStr);
                int Code = json.optInt("code");
                if(Code==1){
                    int  productid = json.getInt("productid");
                    // The reply must echo the product id that was sent; anything else yields null.
                    if(productid!=100000)  //手机
                        return null;

                    // getString and getInt throw on a missing key, and the catch resets the result
                    // to null, so all six keys are required for a result.
                    updateinfo = new UpdateInfo();
                    updateinfo.usedurl = true;
                    String str = json.getString("url");//新url
                    updateinfo.downurl = str;
                    str = json.getString("fileName");
                    updateinfo.filename = str;
                    str = json.getString("md5");
                    updateinfo.md5 = str;
                    str = json.getString("updateinfo");
                    updateinfo.updateinfo = str;
                    int versioncode = json.getInt("vercode");
                    updateinfo.vercode = versioncode;
                    int forceupdate = json.getInt("forceupdate");
                    // Only forceupdate 1 makes the update forced.
                    updateinfo.bforce = (forceupdate==1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                updateinfo = null;
            }
        }

        return updateinfo;
    }

    /**
     * Parses a text page of KEY=value# pairs; for example "VERCODE=12#VER=a.apk#" gives vercode 12
     * and filename "a.apk". Keys it cannot find keep their defaults, and only the first occurrence
     * of each key is read.
     */
    public static UpdateInfo getAppInfoFromUrl(Context context, String inUrl ){
        if (!WiFiManager.isNetworkAvailable(context))
            return null;

        String retStr = getHtmlFormUrl(inUrl);
        if (TextUtils.isEmpty(retStr))
            return null;

        UpdateInfo updateinfo = new UpdateInfo();

        // indexOf gives -1 for a missing key, so start_pos becomes 7; the start_pos>=8 test is
        // what detects that. A non-numeric value leaves vercode at 0.
        int start_pos = retStr.indexOf("VERCODE=")+8;
        int end_pos = retStr.indexOf("#",start_pos);
        if(start_pos>=8 && end_pos>start_pos){
            String str = retStr.substring(start_pos, end_pos);
            try {
                updateinfo.vercode = Integer.valueOf(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        start_pos = retStr.indexOf("VER=")+4;
        end_pos = retStr.indexOf("#", start_pos);
        if(end_pos>start_pos){
            String str = retStr.substring(start_pos,end_pos);
            updateinfo.filename = str;
        }

        start_pos = retStr.indexOf("MD5=")+4;
        end_pos = retStr.indexOf("#", start_pos);
        if(end_pos>start_pos){
            String str = retStr.substring(start_pos,end_pos);
            updateinfo.md5 = str;
        }

        // The key is matched as spelled, FROCE, and only the value "1" sets bforce.
        start_pos = retStr.indexOf("FROCE=")+6;
        end_pos = retStr.indexOf("#", start_pos);
        if(end_pos>start_pos){
            String str = retStr.substring(start_pos,end_pos);
            updateinfo.bforce = (str.equals("1"));
        }

        start_pos = retStr.indexOf("URL=")+4;
        end_pos = retStr.indexOf("#", start_pos);
        if(end_pos>start_pos){
            String str = retStr.substring(start_pos,end_pos);
            updateinfo.downurl = str;
        }

        start_pos = retStr.indexOf("INFO=")+5;
        end_pos = retStr.indexOf("#", start_pos);
        if(end_pos>start_pos){
            String str = retStr.substring(start_pos,end_pos);
            updateinfo.updateinfo = str;
        }

        return updateinfo;
    }

    /**
     * Any null from the JSON source, whatever the cause, makes it fall back to the text page.
     */
    public static UpdateInfo getPhoneAppInfo(Context context ){
        UpdateInfo updateinfo = getAppInfoFromNewUrl(context);
        if(updateinfo==null){
            String url = "http://up.update-server.example/update/ucamera/checknew/ucamphone.html";
            updateinfo = getAppInfoFromUrl(context, url);
        }
        return updateinfo;
    }

    /**
     * Makes two passes over the folder: the first picks the .apk with the highest version code for
     * packagename, and the second deletes every other .apk. A file that reads as code 0 is never
     * picked. If no file qualifies, the method returns null and deletes all .apk files. On a tie,
     * the first file found is kept.
     */
    public static  String getNewVersionFromApk(Context context, String save_path, String packagename){

        File file = new File(save_path);
        if(!file.exists()){
            return null;
        }

        String bestworkfile = null;
        int maxcode = 0;
        File[] listfiles = file.listFiles();
        if (listfiles!=null){
            int i = 0;
            for(;i<listfiles.length; i++){
                if (listfiles[i].isFile()){
                    String fileabsPath = listfiles[i].getAbsolutePath();
                    String endstr = ".apk";
                    if(!fileabsPath.endsWith(endstr))
                        continue;

                    int tempcode = getVersionCodeFromApk(context, fileabsPath, packagename);
                    if (tempcode>maxcode){
                        maxcode = tempcode;
                        bestworkfile = fileabsPath;
                    }
                }
            }

            for(i=0; i<listfiles.length; i++){
                if (listfiles[i].isFile()){
                    String fileabsPath = listfiles[i].getAbsolutePath();
                    String endstr = ".apk";
                    if(!fileabsPath.endsWith(endstr))
                        continue;

                    if (!fileabsPath.equals(bestworkfile)) {
                        listfiles[i].delete(); //删除不是最高版本的其他文件
                    }
                }
            }
        }
        return bestworkfile;
    }

    /**
     * Returns false only when no update info exists or the filename is not plain; otherwise it
     * returns true, whether or not the download or the install happens.
     */
    public static boolean checkupdatephone(Context context, int saveType, boolean update ){
        UpdateInfo updateinfo = AppUtils.getPhoneAppInfo(context);
        if (updateinfo==null)
            return false;

        String save_path = MainUtils.getUpdatePath(context);
        String filename = updateinfo.filename;
        if (!isPlainFileName(filename))
            return false;

        File local_file = new File(save_path + File.separator + filename);
        boolean bfileexist = local_file.exists();
        if(bfileexist){
            // A local file that is unreadable, or belongs to another package, counts as missing
            // and is downloaded again.
            int tempcode = getVersionCodeFromApk(context, local_file.getAbsolutePath(), context.getPackageName());
            if(tempcode==0){
                bfileexist = false;
            }
        }

        if(!bfileexist){
            // The download address is built from the fixed base plus filename; downurl from the
            // info is not used here.
            String url = "http://up.update-server.example/update/ucamera/ucamphone/"+filename;
            bfileexist = AppUtils.downLoadFromUrl(url, filename, save_path);
        }

        if (bfileexist&&update){
            File file = new File(save_path + File.separator + filename);
            String filepath = file.getAbsolutePath();
            // On an MD5 mismatch it returns true without installing. An empty md5 skips the check.
            if (!TextUtils.isEmpty(updateinfo.md5) && !verifyInstallPackage(filepath, updateinfo.md5)) {
                return true;
            }
            int versionCode = MainUtils.getVersionCode(context);
            int codeoftargetapk = getVersionCodeFromApk(context,filepath, context.getPackageName());
            // Installs when the file's own code beats the running one, or else when the advertised
            // vercode does; for example, running 5, file reads 5, vercode 6 still installs.
            if (codeoftargetapk>versionCode){
                AppUtils.installApk(context, filepath);
            }else {
                if (updateinfo.vercode>versionCode){
                    AppUtils.installApk(context, filepath);
                }
            }
        }
        return true;
    }

    public static boolean updatephone( Context context, int saveType, String newVersion){
        // A newVersion of "1.2" gives "UCamPhone_1.2.apk".
        String filename = "UCamPhone_" + newVersion + ".apk";
        String save_path = MainUtils.getUpdatePath(context);
        File local_file = new File(save_path + File.separator + filename);
        boolean bfileexist = local_file.exists();
        if(bfileexist){
            int tempcode = getVersionCodeFromApk(context, local_file.getAbsolutePath(), context.getPackageName());
            if(tempcode==0){
                bfileexist = false;
            }
        }

        // Downloads only when no usable local copy exists and a network is available; the result
        // says whether the file is present, and the install is then opened.
        if(!bfileexist&&WiFiManager.isNetworkAvailable(context)){
            String url = "http://up.update-server.example/update/ucamera/ucamphone/"+filename;
            bfileexist = downLoadFromUrl(url, filename, save_path);
        }

        if (bfileexist){
            installApk(context, local_file.getAbsolutePath());
        }
        return bfileexist;
    }

    /**
     * Returns the archive's versionName, or an empty string for an empty argument, an unreadable
     * archive, or another package.
     */
    public static String getVersionNameFromApk(Context context, String filename, String packageName){
        if( TextUtils.isEmpty(filename)
                ||TextUtils.isEmpty(packageName))
            return "";

        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = pm.getPackageArchiveInfo(filename, PackageManager.GET_ACTIVITIES);
        if (pinfo != null) {
            if (pinfo.packageName.equals(packageName)){
                return pinfo.versionName;
            }
        }

        return "";
    }
    /**
     * Returns 0 in the same cases that give an empty string in the name lookup, which callers
     * treat as an invalid APK.
     */
    public static int getVersionCodeFromApk(Context context, String filename, String packagename){
        if( TextUtils.isEmpty(filename)
                ||TextUtils.isEmpty(packagename))
            return 0;

        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = pm.getPackageArchiveInfo(filename, PackageManager.GET_ACTIVITIES);
        if (pinfo != null) {
            if (pinfo.packageName.equals(packagename))
                return pinfo.versionCode;
        }
        return 0;
    }

    /**
     * Runs "pm install -r" through su and waits for the shell to exit before reading its error
     * stream. Returns true when that stream has no "Failure"; any exception returns false.
     */
    public static boolean install(String name) {
        Process process = null;
        DataOutputStream os = null;
        BufferedReader br = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            String command = "pm install -r " + name + "\n";
            os.write(command.getBytes(Charset.forName("utf-8")));
            os.flush();
            // Ending the su shell lets waitFor return.
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String msg = "";
            String line;
            while ((line = br.readLine()) != null) {
                msg += line;
            }
            Log.d("TAG", "install msg is " + msg);
            if (!msg.contains("Failure")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Opens the system installer with the package archive MIME type; start failures are printed
     * and ignored. Returns silently for an empty path or a missing file.
     */
    public static void installApk(Context context, String filename){
        if (TextUtils.isEmpty(filename))
            return;

        File file = new File(filename);
        if (!file.exists())
            return;

        Intent localIntent = new Intent();
        localIntent.setAction("android.intent.action.VIEW");
        if (Build.VERSION.SDK_INT >= 24) {
            localIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a FileProvider the app declares, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(context, "com.britelix.ucam_phone.fileProvider", file);
            localIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            localIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            context.startActivity(localIntent);
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
    }

    /**
     * A name passes only if it has no directory part: "a/b.apk" fails because getName gives
     * "b.apk", while "b.apk" passes.
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name)
                && new File(name).getName().equals(name)
                && !name.equals(".")
                && !name.equals("..");
    }

    /**
     * Hashes the file with MD5 and compares its hex form with md5chksum, ignoring case; any
     * exception yields false.
     */
    public static boolean verifyInstallPackage(String path, String md5chksum) {
        boolean verified = false;
        InputStream in = null;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            File file = new File(path);
            in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            long soFar = 0;
            long totSize = file.length();
            int nRead = 0;
            // Reads until the file length is reached, or stops early on thread interrupt, in which
            // case the digest covers only the bytes read so far.
            while (soFar < totSize && !Thread.interrupted()) {
                nRead = in.read(buffer);
                soFar += nRead;
                digester.update(buffer, 0, nRead);
            }
            byte[] digest = digester.digest();
            String output = MainUtils.bytesToHexString(digest).toLowerCase();
            if (output.equals(md5chksum.toLowerCase())) {
                verified = true;
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return verified;
    }
}
