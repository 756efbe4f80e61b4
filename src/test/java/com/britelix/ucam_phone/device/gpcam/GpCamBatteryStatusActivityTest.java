/*
 * Fetches the battery record from the camera set up by StandInCamera.connect by catching it in a
 * status callback. It then opens GpCamBatteryStatusActivity with those bytes as extras and reads
 * the chart's private value arrays by reflection. tearDown clears the callback before
 * disconnecting, so the callback does not stay on the shared CamWrapper instance.
 */
package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.view.DrawLineChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import generalplus.com.GPCamLib.CamWrapper;

@RunWith(RobolectricTestRunner.class)
public class GpCamBatteryStatusActivityTest {
	@After
	public void tearDown() {
		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		CamWrapper.getComWrapperInstance().GPCamDisconnect();
	}

	/** The camera's battery record (sub 39, after a 16-byte header) opens as a voltage chart, as the preview opens it. */
	@Test
	public void batteryRecordFromTheCameraIsCharted() throws Exception {
		CamWrapper camera = StandInCamera.connect(RuntimeEnvironment.getApplication());
		// A one-element array lets the lambda store the record, since a captured local cannot be
		// reassigned.
		final byte[][] record = new byte[1][];
		camera.setStatusCallback((index, type, mode, id, size, data) -> {
			// Only replies of type 2 and mode 0xFF whose leading short is 39 are kept. Other
			// status traffic on the same callback is ignored.
			if (type == 2 && mode == 0xFF && CamWrapper.byteToShort(data) == 39)
				record[0] = Arrays.copyOfRange(data, 16, data.length);
		});
		camera.GPCamSendGetSslyBattery();
		StandInCamera.waitFor(() -> record[0] != null);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GpCamBatteryStatusActivity.class);
		// The screen is given both the bytes and their length as separate extras.
		intent.putExtra("data", record[0]).putExtra("datalen", record[0].length);
		GpCamBatteryStatusActivity activity = Robolectric.buildActivity(GpCamBatteryStatusActivity.class, intent).setup().get();

		DrawLineChart chart = activity.findViewById(R.id.line_graphic);
		// mValues and mValueNames are private in DrawLineChart, hence the reflection.
		Float[] volts = ReflectionHelpers.getField(chart, "mValues");
		Float[] hours = ReflectionHelpers.getField(chart, "mValueNames");
		// samples 26, 25, ... tenths above 10 V, one each half hour; the 0xFF gap is skipped but keeps its time
		assertEquals(12.6f, volts[0], 0.001f);
		// The first sample 26 gives 10 + 2.6 = 12.6 V, and the last sample 20 gives 12.0 V.
		assertEquals(12.0f, volts[volts.length - 1], 0.001f);
		assertEquals(11, volts.length);
		// Half-hourly points would place index 6 at 3.0 h. Because the skipped gap sample still
		// uses up its half hour, index 6 sits at 3.5 h, one hour after index 5.
		assertArrayEquals(new Float[]{2.5f, 3.5f}, Arrays.copyOfRange(hours, 5, 7));
		// Time fields are shown without zero padding, as in 22:0:0.
		assertEquals("2021/6/1 22:0:0", ((TextView) activity.findViewById(R.id.start_time)).getText().toString());
	}
}
