package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppUtilsTest {

	/** 更新包从更新目录经 FileProvider 交给系统安装 */
	@Test
	public void installApkOpensUpdateThroughFileProvider() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File apk = new File(MainUtils.getUpdatePath(app), "ucam.apk");
		apk.getParentFile().mkdirs();
		// An empty file is no parseable APK, and getVersionCodeFromApk gives 0 for it.
		apk.createNewFile();
		assertEquals(0, AppUtils.getVersionCodeFromApk(app, apk.getPath(), app.getPackageName()));

		AppUtils.installApk(app, apk.getPath());
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals("content", intent.getData().getScheme());
		assertEquals("com.britelix.ucam_phone.fileProvider", intent.getData().getAuthority());
	}
}
