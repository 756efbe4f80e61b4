/*
 * Robolectric creates MainApplication before the test body runs, so the test only reads the next
 * started service from the app's shadow and checks that it names DeviceService.
 */
package com.britelix.ucam_phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.britelix.ucam_phone.service.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
	@Test
	public void appStartStartsTheDeviceService() {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DeviceService.class.getName(), service.getComponent().getClassName());
	}
}
