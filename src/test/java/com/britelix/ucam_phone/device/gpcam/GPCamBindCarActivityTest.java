/*
 * Binds a car to a connected GP camera. StandInCamera connects and its MAC is added to
 * GPCamBindPreference before the activity is built. An empty plate is rejected with a toast. A
 * filled plate and phone are sent, and the test waits until the activity finishes, then checks
 * that both are stored under that MAC. isNumber is also checked on its own. tearDown disconnects
 * the shared CamWrapper instance so each test connects afresh.
 */
package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.britelix.ucam_phone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import generalplus.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class GPCamBindCarActivityTest {
	@After
	public void tearDown() {
		CamWrapper.getComWrapperInstance().GPCamDisconnect();
	}

	/** The plate and phone go to the camera's bind command; its ack stores them with the bound camera. */
	@Test
	public void bindCarStoresPlateAndPhoneOnTheCamerasAck() throws Exception {
		StandInCamera.connect(RuntimeEnvironment.getApplication());
		GPCamBindPreference.get().add(StandInCamera.MAC);
		ActivityController<GPCamBindCarActivity> c = Robolectric.buildActivity(GPCamBindCarActivity.class).setup();
		GPCamBindCarActivity activity = c.get();

		((EditText) activity.findViewById(R.id.edit_text_car)).setText("");
		activity.findViewById(R.id.bt_tj).performClick();
		// An empty plate stops at the toast, and the activity stays open.
		assertEquals(activity.getString(R.string.gpcam_carmark_empty), ShadowToast.getTextOfLatestToast());

		((EditText) activity.findViewById(R.id.edit_text_car)).setText("粤B12345");
		((EditText) activity.findViewById(R.id.edit_text_phone)).setText("13800138000");
		activity.findViewById(R.id.bt_tj).performClick();
		// Finishing marks the point where the camera's ack has been handled and the values stored.
		StandInCamera.waitFor(activity::isFinishing);
		assertEquals("粤B12345", GPCamBindPreference.get().getCarMark(StandInCamera.MAC));
		assertEquals("13800138000", GPCamBindPreference.get().getPhone(StandInCamera.MAC));
	}

	@Test
	public void phoneNumberMustBeElevenDigits() {
		// Eleven digits pass, while ten digits, or eleven characters ending in a letter, fail.
		assertTrue(GPCamBindCarActivity.isNumber("13800138000"));
		assertFalse(GPCamBindCarActivity.isNumber("1380013800"));
		assertFalse(GPCamBindCarActivity.isNumber("1380013800a"));
	}
}
