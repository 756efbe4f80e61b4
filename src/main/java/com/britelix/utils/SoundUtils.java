/*
 * Plays two short prompt sounds through one shared SoundPool that allows at most two streams at
 * once and uses sonification audio attributes. The single instance holds the application context.
 * After initSoundUtils alone, both sound ids stay 0 until reloadSound is called; get() creates the
 * instance and loads the sounds itself only when nothing was initialised before.
 */
package com.britelix.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.britelix.ucam_phone.R;

/**
 * 提示音: 录像开始/停止的"嘀"声, 拍照的快门声.
 */
public class SoundUtils {

	private static SoundUtils sInstance;

	private Context mContext;
	private SoundPool mSoundPool;
	/**
	 * 0 means not loaded, which tells reloadSound whether there is an old sample to unload.
	 */
	private int mSoundD = 0;
	private int mSoundPz = 0;

	private SoundUtils(Context context) {
		mContext = context;
		mSoundPool = new SoundPool.Builder().setMaxStreams(2)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
				.build();
	}

	public static synchronized void initSoundUtils(Context context) {
		if (sInstance == null) {
			sInstance = new SoundUtils(context.getApplicationContext());
		}
	}

	public static synchronized SoundUtils get() {
		if (sInstance == null) {
			// 在 initSoundUtils 之前调用时
			initSoundUtils(android.app.ActivityThread.currentApplication());
			// Sounds are loaded here only on this path, so a caller of initSoundUtils must call
			// reloadSound itself.
			sInstance.reloadSound();
		}
		return sInstance;
	}

	/** 载入声音文件 */
	public synchronized void reloadSound() {
		// Unloading first keeps repeated reloads from leaving old samples in the pool.
		if (mSoundD != 0) {
			mSoundPool.unload(mSoundD);
		}
		if (mSoundPz != 0) {
			mSoundPool.unload(mSoundPz);
		}
		mSoundD = mSoundPool.load(mContext, R.raw.sound_d, 1);
		mSoundPz = mSoundPool.load(mContext, R.raw.sound_pz, 1);
	}

	/** 录像开始/停止提示音 */
	public void play_d() {
		play(mSoundD);
	}

	/** 拍照快门声 */
	public void play_pz() {
		play(mSoundPz);
	}

	private void play(int soundId) {
		// Full left and right volume, priority 1, loop 0 (play once), normal rate; loading is
		// asynchronous, so a play right after reloadSound may be silent.
		mSoundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}
}
