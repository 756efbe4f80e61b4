/*
 * Checks that ImageBrowseActivity fills its ImageView for a remote picture given as the "url"
 * extra and for a local file given as the "path" extra. show starts the activity and polls for a
 * drawable.
 */
package com.britelix.ucam_phone.photo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.britelix.ucam_phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A picture from the server (extra url) and a local one (extra path), shown full screen. */
@RunWith(RobolectricTestRunner.class)
public class ImageBrowseActivityTest {

	private static ImageView show(Intent intent) throws Exception {
		ImageView view = Robolectric.buildActivity(ImageBrowseActivity.class, intent).setup().get()
				.findViewById(R.id.image_browse_view);
		// Polls at most 200 × 50 ms, about 10 s. Each pass idles the main looper so the image load
		// that finishes there gets to run.
		for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view;
	}

	@Test
	public void showsRemoteAndLocalPictures() throws Exception {
		// The stub servers must be up before the remote picture is requested.
		stubs.Servers.start();
		assertNotNull(show(new Intent().putExtra("url", "http://sns.forum.example/media/browse.png")).getDrawable());

		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "local.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// compress returns true only once the PNG is written, so the file is a valid image
			// before the activity reads it.
			assertTrue(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		assertNotNull(show(new Intent().putExtra("path", file.getPath())).getDrawable());
	}
}
