/*
 * Checks that SoundUtils' two play methods each play their own raw resource once. The private
 * SoundPool is reached by reflection, and its Robolectric shadow counts playbacks per resource id
 * against counts taken before playing.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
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
		// mSoundPool is private, so reflection is the only way to reach the pool the singleton
		// plays on.
		Field field = SoundUtils.class.getDeclaredField("mSoundPool");
		field.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) field.get(sound));

		// the app's one SoundUtils lives as long as the process: earlier tests may have played on its pool
		int pz = pool.getResourcePlaybacks(R.raw.sound_pz).size(), d = pool.getResourcePlaybacks(R.raw.sound_d).size();
		sound.play_pz();
		assertEquals(pz + 1, pool.getResourcePlaybacks(R.raw.sound_pz).size());
		// play_pz must not also play the other sound.
		assertEquals(d, pool.getResourcePlaybacks(R.raw.sound_d).size());
		sound.play_d();
		assertEquals(d + 1, pool.getResourcePlaybacks(R.raw.sound_d).size());
	}
}
