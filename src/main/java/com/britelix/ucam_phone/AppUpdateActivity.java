/*
 * Checks for a newer app version, reuses or downloads the APK, and passes it to the installer.
 * onCreate starts downUpdateAppFile, whose worker thread fetches the update info, prunes the
 * update folder down to the newest APK, then either closes the screen (no info, or nothing newer
 * than the installed version), offers to install an already downloaded file whose MD5 matches, or
 * prepares a download. Results reach the UI through mHandler posts, which set mDownUrl, mDownPath
 * and the OK button's tag that onClick later reads. onClick either runs DownloadTask, which
 * streams to mDownPath under a partial wake lock and checks the MD5 before installing, or installs
 * the existing file directly.
 */
package com.britelix.ucam_phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppUtils;
import com.britelix.utils.MainUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("ResourceAsColor")
public class AppUpdateActivity extends Activity implements View.OnClickListener {
	
	private ProgressBar mProgressDialog;
	private ProgressBar mDownDialog;
	/**
	 * Only set on the download branch; when it stays empty and mDownPath is set, the OK button
	 * installs the existing file instead of downloading.
	 */
	private String mDownUrl;
	private String mDownPath;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * worker thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_app);
		
		//注册Activity
        ActivityManager.get().addActivity(this);	
        
        mProgressDialog = (ProgressBar) findViewById(R.id.progress_check);
        mDownDialog = (ProgressBar) findViewById(R.id.progress_download);
        findViewById(R.id.button_cancle).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        
        downUpdateAppFile();	
	}
	
	 @Override
	 public Resources getResources() {
     	Resources resources = super.getResources();
     	Configuration configuration = resources.getConfiguration();
     	if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1){
     	     if(configuration.fontScale>1){
     	     	configuration.fontScale=1.0f;
     	     	resources.updateConfiguration(configuration, resources.getDisplayMetrics());
     	         }
     	}
     	return resources;
     }
     
     @Override
     protected void attachBaseContext(Context newBase) {
     	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1){
     		Resources resources = newBase.getResources();
     		Configuration configuration = resources.getConfiguration();
     		configuration.fontScale=1.0f;
     		super.attachBaseContext(newBase.createConfigurationContext(configuration));
     	}else{
     	      super.attachBaseContext(newBase);
     	}
     }
     
	@Override
	protected void onDestroy() {
		super.onDestroy();

    	ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
    /**
     * Back is ignored, so only the two buttons or the checks themselves close the screen.
     */
    @Override
    public void onBackPressed() {
    }
    
    private void downUpdateAppFile() {
		setTitle(getString(R.string.app_name)+" - "+getString(R.string.app_update));
		mProgressDialog.setVisibility(View.VISIBLE);
		mDownDialog.setVisibility(View.GONE);
		new Thread(new Runnable() {
			@Override
			public void run() {	
				// Fetched on the worker thread; with no info a failure prompt is posted and the
				// screen closes.
				final AppUtils.UpdateInfo appinfo = AppUtils.getPhoneAppInfo(AppUpdateActivity.this);
				if(appinfo == null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AppUpdateActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
						}
					});
					finish();
					return;
				}
				// These start as the server's version and file name and may be replaced by a newer
				// APK found locally.
				int vercode = appinfo.vercode;
				String filename = appinfo.filename; 
				//检查文件夹下已下载文件，保留最新的apk文件，其余删除。
				File updateFile = new File(MainUtils.getUpdatePath(AppUpdateActivity.this));
				File[] updateFiles = updateFile.listFiles();

				//保留最新的文件，其余删除
				if (updateFiles != null) {
					// First pass keeps the highest version code seen: with the server at 30 and a
					// local APK at 32, vercode becomes 32 and filename the local file's name.
					for (int i = 0; i < updateFiles.length; i++) {
						if (updateFiles[i].isFile()) {
							String filename2 = updateFiles[i].getName();
							if (filename2.endsWith(".apk")) {
								int version = AppUtils.getVersionCodeFromApk(AppUpdateActivity.this, updateFiles[i].getAbsolutePath(), getPackageName());
								if (version > vercode) {
									vercode = version;
									filename = filename2;
								}
							}
						}
					}
					// Second pass deletes every other APK, leaving at most the one chosen above.
					for (int i = 0; i < updateFiles.length; i++) {
						if (updateFiles[i].isFile()) {
							String filename2 = updateFiles[i].getName();
							if (filename2.endsWith(".apk") && !filename2.equals(filename)) {
								updateFiles[i].delete();
							}
						}
					}
				}
				
				//如果版本不高于本地版本，返回
				if (vercode <= MainUtils.getVersionCode(AppUpdateActivity.this)) {
					// Equal version codes count as up to date, so an installed 30 against a
					// candidate 30 shows the latest-version prompt and closes.
					mHandler.post(new Runnable() {
						@Override
						public void run() {	
							Toast.makeText(AppUpdateActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
						}
					});
					//版本已是最新版本
					finish();
					return;
				}

				//检查文件是否是已经下载的文件
				String updatePath = MainUtils.getUpdatePath(AppUpdateActivity.this);
				final File file = new File(updatePath + File.separator + filename);
				// A file counts as already downloaded only if it exists and its MD5 matches the
				// one in the update info; otherwise the download branch runs.
				if (file.exists() && MainUtils.checkMd5(file.getAbsolutePath(), appinfo.md5)) {
					//显示更新日志，确定安装
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// mDownUrl is left unset here, so onClick takes the install path.
							mDownPath = file.getAbsolutePath();
							//添加更新日志
							StringBuilder sb = new StringBuilder();
							try {
								// The log comes from the updateinfo file written by an earlier
								// download branch; a missing file leaves the text empty and read
								// errors are only printed.
								String updateinfoPath = MainUtils.getUpdatePath(AppUpdateActivity.this) + File.separator + "updateinfo";
								File updateinfo = new File(updateinfoPath);
								if (updateinfo.exists()) {
									FileReader fr = new FileReader(updateinfo);
									BufferedReader reader = new BufferedReader(fr);
									String tempString = null;
									while ((tempString = reader.readLine()) != null) {
										sb.append(tempString);
										sb.append("\n");
									}
									try {
										reader.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							TextView textView2 = (TextView) findViewById(R.id.text_update);
							textView2.setText(sb.toString());
							textView2.setVisibility(View.VISIBLE);
							
							//更新UI
							mProgressDialog.setVisibility(View.GONE);
							mDownDialog.setVisibility(View.GONE);
							
							Button button_ok = (Button) findViewById(R.id.button_ok);
							button_ok.setTag(appinfo.md5);
							button_ok.setText(getResources().getString(R.string.prompt_install));
						}
					});	
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {	
							//该文件不是已下载文件
							if (!appinfo.usedurl) {
								// When the info does not supply its own URL, the server file name
								// is appended to a fixed base address.
								mDownUrl = "http://updates.example/update/ucamera/ucamphone/"+appinfo.filename;
							} else {
								mDownUrl = appinfo.downurl;
							}
								
							// The download target uses the server's file name, not a name chosen
							// from local files.
							mDownPath = MainUtils.getUpdatePath(AppUpdateActivity.this) + File.separator + appinfo.filename;
							
							//写入更新信息
							try {
								String updateinfoPath = MainUtils.getUpdatePath(AppUpdateActivity.this) + File.separator + "updateinfo";
								File updateinfo = new File(updateinfoPath);
								if (updateinfo.exists()) {
									updateinfo.delete();
								}
								// The log is saved so a later run that finds the downloaded file
								// can show it; literal backslash-n sequences become real line
								// breaks, as in the text shown below.
								FileWriter fw = new FileWriter(updateinfoPath);
								fw.flush();
								fw.write(appinfo.updateinfo.replace("\\n", "\n"));
								fw.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							//更新UI
							mProgressDialog.setVisibility(View.GONE);
							mDownDialog.setVisibility(View.GONE);
							
							TextView textView2 = (TextView) findViewById(R.id.text_update);
							textView2.setText(appinfo.updateinfo.replace("\\n", "\n"));
							textView2.setVisibility(View.VISIBLE);
							
							Button button_ok = (Button) findViewById(R.id.button_ok);
							button_ok.setTag(appinfo.md5);
							button_ok.setText(getResources().getString(R.string.prompt_update_now));
						}
					});
				}

			}
		}).start();
    }
       
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancle:
			finish();
			break;
		case R.id.button_ok:
			// A set URL means download first; otherwise the file at mDownPath is installed and the
			// screen closes.
			if (!TextUtils.isEmpty(mDownUrl) && !TextUtils.isEmpty(mDownPath)) {
				String md5 = (String) v.getTag();
				//下载文件并检查md5
				DownloadTask downloadTask = new DownloadTask(this,mDownPath, md5);
				downloadTask.execute(new String[] {mDownUrl});
				// Hiding button_ll once the task starts keeps a second tap from starting another
				// download.
				findViewById(R.id.button_ll).setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(mDownPath)) {
					AppUtils.installApk(this,mDownPath);
					finish();
				}
			}
			break;
		}
	}
    
    /**
     * Returns null on success or an error message; onPostExecute decides by checking the file's
     * MD5, not by this result.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock mWakeLock;
		private String mFilePath;
		private String mMd5;

		public DownloadTask(Context context, final String path, final String md5) {
			this.context = context;
			mFilePath = path;
			mMd5 = md5;
		}

		@Override
		protected String doInBackground(String... params) {
			InputStream input = null;
			FileOutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.connect();

				// Any status other than 200 returns a message before the output file is opened.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();
				}

				// The length is -1 when unknown, in which case no progress is published; otherwise
				// 500,000 of 2,000,000 bytes gives 25, with total kept as a long so total * 100
				// cannot overflow.
				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				output = new FileOutputStream(mFilePath);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Cancellation is checked once per 4096-byte chunk.
					if (isCancelled()) {
						input.close();
						return "foce cancelled";
					}
					total += count;
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				return e.toString();
			} finally {
				// Runs on every path, including early returns, so streams are closed and the
				// connection released.
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A partial wake lock keeps the CPU running during the download and is released in
			// onPostExecute.
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			mWakeLock.acquire();

			setTitle(R.string.prompt_download);
			findViewById(R.id.text_update).setVisibility(View.GONE);
			mProgressDialog.setVisibility(View.GONE);
			mDownDialog.setVisibility(View.VISIBLE);
			mDownDialog.setMax(100);
			mDownDialog.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mDownDialog.setIndeterminate(false);
			mDownDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			// Success means only that the file's MD5 matches; otherwise the file is deleted and
			// the toast shows the result, which is null when the download finished but the MD5 did
			// not match. The screen closes in either case.
			if(MainUtils.checkMd5(mFilePath, mMd5)) {
				AppUtils.installApk(AppUpdateActivity.this,mFilePath);
			}else{
				File file = new File(mFilePath);
				file.delete();
				Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}
}
