/*
 * Sets up process-wide state at start-up: onCreate sets the client log level, touches the
 * VideoManager singleton and starts DeviceService. A worker thread then sets up stored preferences
 * and sounds, creates the download, update, cache, cached-video and media folders, and trims
 * caches. Registered lifecycle callbacks count started activities to keep the public static
 * isBackground flag, so any code can tell whether an activity is visible.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.device.gpcam.GPCamBindPreference;
import com.britelix.ucam_phone.service.DeviceService;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.video.VideoManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainApplication extends Application  {

    private static final boolean DEBUG = true;

    /**
     * Set by the lifecycle callbacks below, which run on the main thread.
     */
    public static boolean isBackground = false; // APP是否处于后台
    /**
     * Number of activities now between onStart and onStop.
     */
    private int countActivity = 0;

    private Process mLogProcess;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // 消息级别
        UCamClient.get().setLogLevel(1);

        // 初始化视频
        VideoManager.get();

        // 启动设备服务
        Intent intent = new Intent(MainApplication.this, DeviceService.class);
        // From Android O a service started while the app may be in the background must be a
        // foreground service, so startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
        else  {
            startService(intent);
        }

        // File and preference work runs off the main thread so application start is not held up;
        // nothing waits for it to finish.
        new Thread() {
            @Override
            public void run() {

                // 初始化保存数据
                GPCamBindPreference.initPreference(MainApplication.this.getApplicationContext());
                AppPreference.initUCamPreference(MainApplication.this.getApplicationContext());
                SoundUtils.initSoundUtils(MainApplication.this.getApplicationContext());

                // 创建文件
                File downloadPath = new File(MainUtils.getDownLoadPath(MainApplication.this));
                if (!downloadPath.exists()) {
                    downloadPath.mkdirs();
                }

                File updatePath = new File(MainUtils.getUpdatePath(MainApplication.this));
                if (!updatePath.exists()) {
                    updatePath.mkdirs();
                }

                File catchPath = new File(MainUtils.getCachePath(MainApplication.this));
                if (!catchPath.exists()) {
                    catchPath.mkdirs();
                }

                // 清除过多的无用图片
                MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "icon", 100);
                MainUtils.deleteCacheFiles(MainUtils.getCachePath(MainApplication.this) + File.separator + "thumb", 200);

                // 查看缓存视频是否存在
                catchPath = new File(MainUtils.getCacheVideoPath(MainApplication.this));
                // A newly created video cache is empty, so pruning runs only on a folder that
                // already existed.
                if (!catchPath.exists()) {
                    catchPath.mkdirs();
                }
                else {
                    // 清除无用视频数据
                    MainUtils.deleteCacheFiles(MainUtils.getCacheVideoPath(MainApplication.this), 50);
                }

                File medioPath = new File(MainUtils.MEDIA_FOLDER);
                if (!medioPath.exists()) {
                    medioPath.mkdirs();
                }

                // Runs after initSoundUtils on the same thread, so setup comes before the reload.
                SoundUtils.get().reloadSound();

                // 异常错误删除未知数据
                deleteBigData();
            }
        }.start();

        // Failures in either reflective step are printed and ignored, so start-up goes on where
        // those members do not exist.
        closeAndroidPDialog();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                //app 从后台唤醒，进入前台
                countActivity++;
                // Only the step from 0 to 1 marks the app as being in the foreground.
                if (countActivity == 1) {
                    if (isBackground == true) {
                        isBackground = false;
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                //app 进入后台
                countActivity--;
                // Example: A starts (1), B starts (2) before A stops (1), so the flag stays false
                // through the switch; only when B stops too does the count reach 0 and the flag
                // turn true.
                if (countActivity <= 0) {
                    if (isBackground == false) {
                        isBackground = true;
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

    }



    @Override
    public void onTerminate() {
        super.onTerminate();
        if (mLogProcess != null) {
            mLogProcess.destroy();
        }
    }

    /**
     * Checks three folders against byte limits and passes any that exceed them to deleteFile:
     * video and photo thumbnails at 100 MiB (104,857,600 bytes) each, and the cache folder at 200
     * MiB (209,715,200 bytes), which still fits in an int before widening to long. It runs last on
     * the start-up thread, after the pruning.
     */
    public void deleteBigData() {
        // 视频缓存删除
        File videothumbPath = new File(MainUtils.getCacheVideoPath(MainApplication.this) + File.separator + "Thumbnail");
        long videoFileSize = MainUtils.getFileSize(videothumbPath);
        if (videoFileSize > 100 * 1024 * 1024) {
            MainUtils.deleteFile(videothumbPath);
        }

        // 图片类型
        File photothumbPath = new File(MainUtils.getDataPath(MainApplication.this) + File.separator + "PhotoThumbnail");
        videoFileSize = MainUtils.getFileSize(photothumbPath);
        if (videoFileSize > 100 * 1024 * 1024) {
            MainUtils.deleteFile(photothumbPath);
        }

        File allPath = new File(MainUtils.getCachePath(MainApplication.this));
        videoFileSize = MainUtils.getFileSize(allPath);
        if (videoFileSize > 200 * 1024 * 1024) {
            MainUtils.deleteFile(allPath);
        }

    }

    private void closeAndroidPDialog() {
        try {
            // Looks up the String constructor of the nested PackageParser class and makes it
            // accessible; the result is not kept.
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = cls.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            // currentActivityThread is static, so invoke gets null as its target; the returned
            // instance then has its mHiddenApiWarningShown field set to true.
            Object activityThread = currentActivityThread.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
