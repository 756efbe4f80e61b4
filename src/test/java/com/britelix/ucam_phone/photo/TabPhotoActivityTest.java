/*
 * Drives TabPhotoActivity over files in MainUtils.MEDIA_FOLDER, which is emptied before each test.
 * write sets each file's modification time, so list order is under the test's control. open
 * creates two pictures, two videos and a text file, starts the activity and waits for the picture
 * scan. Long-press menus are driven with longPress followed by choose, using raw item ids, and yes
 * confirms the latest alert. The tests cover ordering, browsing, inline playback, deleting,
 * edit-mode sharing, the long-press entries and cutting a video clip.
 */
package com.britelix.ucam_phone.photo;

import static com.britelix.ucam_phone.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabPhotoActivity;
import com.britelix.ucam_phone.forum.PersonalSpaceDialog;
import com.britelix.ucam_phone.forum.ShareDialog;
import com.britelix.view.HzScrollPageView;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabPhotoActivityTest {
	/**
	 * The media folder the activity scans; every test starts with it empty.
	 */
	private File mFolder;

	@Before
	public void setUp() {
		mFolder = new File(MainUtils.MEDIA_FOLDER);
		// Deleting and recreating the folder keeps files from an earlier test out of the list
		// counts.
		MainUtils.deleteFile(mFolder);
		mFolder.mkdirs();
	}

	private File write(String name, byte[] data, long time) throws IOException {
		File f = new File(mFolder, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		// Times are in ms. The lists sort on them, so these values decide the expected order.
		f.setLastModified(time);
		return f;
	}

	private TabPhotoActivity mPhoto;
	private ListView mPictures, mVideos;

	/** a batch copied together shares modification times; the scan still lists it, newest first */
	@Test
	public void aBatchSharingModificationTimesIsListed() throws Exception {
		// i % 3 cycles the times 1000, 2000, 3000, so 34 files share 1000 and 33 each share 2000
		// and 3000. Names stay distinct; only times repeat.
		for (int i = 0; i < 100; i++)
			write(String.format("p_%03d.jpg", i), new byte[] { 1 }, 1000L * (1 + i % 3));
		mPhoto = Robolectric.buildActivity(TabPhotoActivity.class).setup().get();
		mPictures = (ListView) mPhoto.findViewById(R.id.picture_listview);
		// The wait ends only when all 100 are listed, so a scan that dropped ties would fail here.
		waitFor(() -> mPictures.getCount() == 100);
		// Newest time (3000) must be first and oldest (1000) last.
		assertEquals(3000, new File(path(mPictures, 0)).lastModified());
		assertEquals(1000, new File(path(mPictures, 99)).lastModified());
	}

	private void open() throws Exception {
		write("p_old.jpg", new byte[] { 1 }, 1000);
		write("p_new.jpg", new byte[] { 2 }, 2000);
		write("v_old.mp4", new byte[] { 3 }, 3000);
		write("v_new.mov", new byte[] { 4 }, 4000);
		// This file is the newest but is no picture or video, so neither list may show it. .mov
		// counts as a video.
		write("notes.txt", new byte[] { 5 }, 5000);
		mPhoto = Robolectric.buildActivity(TabPhotoActivity.class).setup().get();
		mPictures = (ListView) mPhoto.findViewById(R.id.picture_listview);
		mVideos = (ListView) mPhoto.findViewById(R.id.video_listview);
		// Only the picture count is awaited; the video list is checked by the tests themselves.
		waitFor(() -> mPictures.getCount() == 2);
	}

	private String path(ListView list, int i) {
		return ((MediaFileInfo) list.getItemAtPosition(i)).getPath();
	}

	private Menu longPress(ListView list, int i) {
		// Calls the listener directly with a null view. The PopupMenu the activity shows is then
		// read back through ShadowPopupMenu.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	private void choose(Menu menu, int id) {
		// Ids go straight to the menu's click listener. The tests use 2 forum share, 3 system
		// share, 4 private cloud, 5 delete and 7 edit video.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(id));
	}

	/** 图片页和视频页，新的在前；点图片浏览，点视频在行内播放，长按删除 */
	@Test
	public void picturesAndVideosPagesViewPlayAndDelete() throws Exception {
		open();
		// Newest first: p_new (2000) before p_old (1000).
		assertTrue(path(mPictures, 0).endsWith("p_new.jpg"));
		assertEquals(2, mVideos.getCount());
		assertTrue(path(mVideos, 0).endsWith("v_new.mov"));
		assertTrue(mPhoto.findViewById(R.id.file_picture).isSelected());

		mPictures.performItemClick(null, 0, 0);
		// Outside edit mode, a picture click opens ImageBrowseActivity with the file as "path".
		Intent browse = shadowOf(mPhoto).getNextStartedActivity();
		assertEquals(ImageBrowseActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(path(mPictures, 0), browse.getStringExtra("path"));

		mPhoto.findViewById(R.id.file_video).performClick();
		HzScrollPageView pages = (HzScrollPageView) mPhoto.findViewById(R.id.hzScrollPageView);
		// Pressing the video tab moves HzScrollPageView to page 1.
		assertEquals(1, pages.getCurrentPage());
		assertTrue(mPhoto.findViewById(R.id.file_video).isSelected());
		// Registers a 5000 ms duration with no preparation delay, so the shadow player can prepare
		// v_old.mp4, item 1.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(mVideos, 1)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		mVideos.performItemClick(null, 1, 0);
		ShadowLooper.idleMainLooper();
		MediaFileListAdapter videos = (MediaFileListAdapter) mVideos.getAdapter();
		assertTrue(videos.isPlay());

		File old = new File(path(mVideos, 1));
		Menu menu = longPress(mVideos, 1);
		// Deleting the video that is playing must stop playback as well as remove the file.
		choose(menu, 5);
		yes();
		assertFalse(old.exists());
		assertFalse(videos.isPlay());
		assertEquals(1, mVideos.getCount());
	}

	/** 编辑：全选、删除选中；分享一张走ShareDialog，几张走系统分享 */
	@Test
	public void editSelectAllShareAndDelete() throws Exception {
		open();
		// app_menu enters edit mode and shows the picture option bar.
		mPhoto.findViewById(R.id.app_menu).performClick();
		assertEquals(View.VISIBLE, mPhoto.findViewById(R.id.opt_picture).getVisibility());
		// In edit mode a click selects item 1 rather than browsing.
		mPictures.performItemClick(null, 1, 0);
		mPhoto.findViewById(R.id.opt_picture_share).performClick();
		// Exactly one selected picture goes to ShareDialog, and edit mode ends.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, mPhoto.findViewById(R.id.opt_picture).getVisibility());

		mPhoto.findViewById(R.id.app_menu).performClick();
		// Select all, then share: more than one file goes to ACTION_SEND_MULTIPLE with both
		// pictures as streams.
		mPhoto.findViewById(R.id.opt_picture_select).performClick();
		assertTrue(mPhoto.findViewById(R.id.opt_picture_select).isSelected());
		mPhoto.findViewById(R.id.opt_picture_share).performClick();
		Intent share = shadowOf(mPhoto).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		mPhoto.findViewById(R.id.app_menu).performClick();
		mPhoto.findViewById(R.id.opt_picture_select).performClick();
		// Select all and delete, then confirm: the list empties, the "no file" view appears and
		// back closes the activity.
		mPhoto.findViewById(R.id.opt_picture_del).performClick();
		yes();
		assertEquals(0, mPictures.getCount());
		assertFalse(new File(mFolder, "p_new.jpg").exists());
		assertEquals(View.VISIBLE, mPhoto.findViewById(R.id.picture_nofile).getVisibility());
		mPhoto.onBackPressed();
		assertTrue(mPhoto.isFinishing());
	}

	/** 长按菜单：上传到私密云空间、分享到社区、更多分享、剪辑视频 */
	@Test
	public void longPressSendsToCloudForumShareSheetAndEditor() throws Exception {
		open();
		choose(longPress(mPictures, 0), 4);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PersonalSpaceDialog);
		choose(longPress(mPictures, 0), 2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Item 2 must open the forum ShareDialog itself, not its private subclass.
		assertTrue(dialog instanceof ShareDialog && !(dialog instanceof PersonalSpaceDialog) && dialog.isShowing());
		choose(longPress(mPictures, 0), 3);
		Intent send = shadowOf(mPhoto).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());

		mPhoto.findViewById(R.id.file_video).performClick();
		Menu menu = longPress(mVideos, 0);
		assertTrue(menu.findItem(7) != null);
		choose(menu, 7);
		Intent edit = shadowOf(mPhoto).getNextStartedActivity();
		assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(path(mVideos, 0), edit.getStringExtra("path"));
	}

	/** 剪辑：在用户选的开始和结束之间截出一段，存进相册并通知相册刷新 */
	@Test
	public void editVideoCutsTheChosenStretchIntoTheAlbum() throws Exception {
		File clip = write("clip.mp4", new byte[] { 1 }, 1000);
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8);
		format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
		// One 16×8 AVC track lasting 10 000 000 µs (10 s) with four sample bytes. The one-byte
		// file on disk is never decoded.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, new byte[] { 7, 8, 9, 10 });

		VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class,
				new Intent().putExtra("path", clip.getPath())).setup().get();
		SeekBar start = (SeekBar) edit.findViewById(R.id.video_edit_start);
		SeekBar end = (SeekBar) edit.findViewById(R.id.video_edit_end);
		// The end bar starts at the full length in ms: 10 s gives 10000.
		assertEquals(10000, end.getProgress());
		end.setProgress(4000);
		// With end at 4000, moving start to 6000 pushes end up to 6000 as well.
		start.setProgress(6000); // 开始不能越过结束
		assertEquals(6000, end.getProgress());
		// Start back at 0 leaves the stretch 0–6000 ms to save.
		start.setProgress(0);
		edit.findViewById(R.id.video_edit_save).performClick();
		// Saving runs off the main thread; the activity finishes once it is done.
		waitFor(() -> edit.isFinishing());

		assertTrue(edit.isFinishing());
		// The cut is stored in the media folder as clip_*.mp4, and exactly one must appear with
		// data in it.
		File[] files = mFolder.listFiles((d, n) -> n.startsWith("clip_") && n.endsWith(".mp4"));
		assertEquals(1, files.length);
		assertTrue(files[0].length() > 0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must be the album refresh action, so the photo tab reloads.
		assertEquals("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO", sent.get(sent.size() - 1).getAction());
	}
}
