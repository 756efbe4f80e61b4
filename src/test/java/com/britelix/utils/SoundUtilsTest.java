package com.britelix.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.britelix.ucam_phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoundUtilsTest {

	/** 拍照播放快门声, 录像开始/停止播放"嘀"声, 都来自 res/raw */
	@Test
	public void playsRawSounds() throws Exception {
		SoundUtils sound = SoundUtils.get();
		Field field = SoundUtils.class.getDeclaredField("mSoundPool");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(sound));

		sound.play_pz();
		assertTrue(pool.wasResourcePlayed(R.raw.sound_pz));
		assertFalse(pool.wasResourcePlayed(R.raw.sound_d));
		sound.play_d();
		assertTrue(pool.wasResourcePlayed(R.raw.sound_d));
	}
}
