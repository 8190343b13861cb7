/*
 * Tests the photos tab against real files on disk. The setup writes two day folders where the app
 * looks for them: today with two JPEG snapshots, a long clip and a one-frame clip, and a fixed
 * older day with two snapshots. Each test opens the tab through openPhotos, often goes into one
 * day's grid with openDay, and drives the screens by clicks and touch events. It then checks both
 * the list or grid contents and the folders left on disk. The helpers read rows through the
 * adapter, so the assertions do not depend on which rows are on screen.
 */
package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.refersh.PullToRefreshListView;
import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.application.MyApplication;
import com.tutk.fragment.PhotoFragment;
import com.tutk.model.PhotoItem;
import com.tutk.sample.photo.ImageGalleryView;
import com.tutk.sample.photo.PhotoListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The photos tab (J19-J23): snapshots and clips by day, as the live view saves them. */
public class PhotosTest extends AppTest {
	/**
	 * The older day's folder name; its files carry the same date compacted into their names.
	 */
	private static final String OLD_DAY = "2024-03-15";

	private String today;
	private File todayDir, oldDir;

	@Before
	public void switchOn() throws IOException {
		// The day folder name follows the same clock the app reads, so "today" here is the app's
		// today.
		today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Host.now()));
		// Files are named by compact date plus time of day; the same stamp prefixes every file of
		// today.
		String stamp = today.replace("-", "");
		todayDir = day(today, stamp + "080000.jpg", stamp + "080500.jpg", stamp + "081000.mp4");
		// A one-frame clip, far smaller than the twelve-frame one; the tests expect the tab to
		// leave it out, since today counts three files, not four.
		clip(new File(todayDir, stamp + "081500.mp4"), 1);
		oldDir = day(OLD_DAY, "20240315120000.jpg", "20240315120100.jpg");
	}

	@Test
	public void listsTheDaysAndADaysPicturesAndClips() {
		ListView days = openPhotos();
		// Two days: today and the older one, in that order.
		assertEquals(2, rows(days));
		assertEquals(days.getContext().getString(R.string.today), text(days, 0, R.id.txt_date));
		assertEquals("3 " + days.getContext().getString(R.string.piece), text(days, 0, R.id.txt_count));
		assertEquals(OLD_DAY, text(days, 1, R.id.txt_date));
		assertEquals("2 " + days.getContext().getString(R.string.piece), text(days, 1, R.id.txt_count));
		// A fresh row view built by the adapter; its thumbnail is the 64-pixel-wide snapshot
		// written by day().
		ImageView first = days.getAdapter().getView(1, null, days).findViewById(R.id.img_image);
		assertEquals(64, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

		AbsListView grid = openDay(days, 0);
		// Grid cells follow the time in the file names: 080000.jpg first and the clip 081000.mp4
		// third.
		assertEquals(3, grid.getCount());
		assertTrue(name(grid, 0).endsWith("080000.jpg"));
		assertTrue(name(grid, 2).endsWith("081000.mp4"));
	}

	@Test
	public void showsAPictureFullScreenAndSwipesToTheNext() {
		AbsListView grid = openDay(openPhotos(), 0);
		grid.performItemClick(null, 0, 0);
		ImageGalleryView gallery = Host.waitFor(ImageGalleryView.class);
		TextView title = gallery.findViewById(R.id.title_preview);
		// The gallery counts only pictures, so today's clips don't show up in its total of two.
		assertTrue(title.getText().toString().endsWith("080000.jpg(1/2)"));
		swipeLeft(gallery.findViewById(R.id.mPager));
		assertTrue(title.getText().toString().endsWith("080500.jpg(2/2)"));
		// the page left gives its picture up
		ViewGroup pager = gallery.findViewById(R.id.mPager);
		// After the swipe, only one page of the pager should still hold a bitmap; the test counts
		// pages whose drawable has one.
		int pictures = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			BitmapDrawable picture = (BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable();
			pictures += picture != null && picture.getBitmap() != null ? 1 : 0;
		}
		assertEquals(1, pictures);
	}

	@Test
	public void playsAClip() {
		AbsListView grid = openDay(openPhotos(), 0);
		// Cell 2 is today's twelve-frame clip, which opens the local video screen instead of the
		// gallery.
		grid.performItemClick(null, 2, 2);
		ShadowVideoView video = shadowOf((VideoView) Host.waitFor(LocalVideoActivity.class).findViewById(R.id.videoView));
		// The clip reaches the player through a content URI, whose path ends in the day's folder
		// and the file name.
		assertTrue(video.getVideoURIString().startsWith("content://com.tutk.sample.antarvis.FileProvider/"));
		assertTrue(video.getVideoURIString().endsWith("/DCIM/Camera/Capture/" + today + "/" + name(grid, 2)));
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void deletesTheChosenDaysInChooseMode() {
		ListView days = openPhotos();
		MainActivity main = (MainActivity) Host.top();
		View tab = photoTab(main);
		// The choose button turns into cancel while choose mode is on.
		main.getTxtChoose().performClick();
		assertEquals(main.getString(R.string.btnCancel), main.getTxtChoose().getText().toString());
		// Row 1 is the older day; picking it and deleting should remove its folder from disk.
		days.performItemClick(null, 1, 1);
		tab.findViewById(R.id.btn_delete_all).performClick();
		// Deletion runs off the click, so the test waits for the list to shrink.
		Host.waitUntil("one day left", () -> rows(days) == 1);
		assertFalse(oldDir.exists());
		assertTrue(todayDir.exists());

		// Marking all picks the remaining day; with none left the tab shows its empty layout, and
		// choose mode ends.
		tab.findViewById(R.id.btn_mark_all).performClick();
		tab.findViewById(R.id.btn_delete_all).performClick();
		Host.waitUntil("no day left", () -> tab.findViewById(R.id.layout_add_device).isShown());
		assertFalse(todayDir.exists());
		assertEquals(main.getString(R.string.choose), main.getTxtChoose().getText().toString());
	}

	@Test
	public void daysAddedWhileAwayAreAllListedByScrollingToTheEnd() throws IOException {
		// Six more days, each with one snapshot, give eight rows in all with the two from setup.
		for (int d = 1; d <= 6; d++) {
			day("2024-02-0" + d, "2024020" + d + "120000.jpg");
		}
		ListView days = openPhotos();
		assertEquals(8, rows(days));
		// Opening a day leaves the list, so the four days added next are written while the tab is
		// not shown.
		openDay(days, 0);
		for (int d = 1; d <= 4; d++) {
			day("2024-01-0" + d, "2024010" + d + "120000.jpg");
		}
		Host.top().findViewById(R.id.img_back).performClick();
		Host.waitFor(MainActivity.class);
		// Coming back reloads the days behind a dialog; scrolling only starts once it has closed.
		Host.waitUntil("the days read again", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Selecting the last row scrolls to the end, which is where the test expects the rest of
		// the days to be loaded.
		days.setSelection(rows(days) - 1);
		Host.pump();
		Host.waitUntil("all twelve days", () -> rows(days) == 12);
		// Days are listed newest first, so row 8 is the newest of the four days added while away,
		// right after the first eight.
		assertEquals("2024-01-04", text(days, 8, R.id.txt_date));
	}

	@Test
	public void deletesTheChosenPicturesOfADay() {
		// Row 1 is the older day, with two snapshots.
		AbsListView grid = openDay(openPhotos(), 1);
		PhotoListActivity list = (PhotoListActivity) Host.top();
		View choose = list.findViewById(R.id.txt_choose);
		choose.performClick();
		// Cell 0 is the earlier of the two snapshots; only its file should be deleted.
		grid.performItemClick(null, 0, 0);
		list.findViewById(R.id.btn_delete_all).performClick();
		Host.pump();
		assertEquals(1, grid.getCount());
		assertFalse(new File(oldDir, "20240315120000.jpg").exists());
		assertTrue(new File(oldDir, "20240315120100.jpg").exists());

		list.findViewById(R.id.btn_mark_all).performClick();
		list.findViewById(R.id.btn_delete_all).performClick();
		Host.pump();
		// Marking all and deleting empties the folder but leaves the folder itself, and the choose
		// button is hidden.
		assertEquals(0, oldDir.list().length);
		assertFalse(choose.isShown());
	}

	@Test
	public void galleryLeavesOutADeletedPicture() {
		AbsListView grid = openDay(openPhotos(), 1);
		PhotoListActivity list = (PhotoListActivity) Host.top();
		list.findViewById(R.id.txt_choose).performClick();
		grid.performItemClick(null, 0, 0);
		list.findViewById(R.id.btn_delete_all).performClick();
		// A second click on choose leaves choose mode, so the next cell click opens the gallery.
		list.findViewById(R.id.txt_choose).performClick();
		Host.pump();
		grid.performItemClick(null, 0, 0);
		TextView title = Host.waitFor(ImageGalleryView.class).findViewById(R.id.title_preview);
		// The gallery is built from the remaining file only, so it counts one picture.
		assertEquals("20240315120100.jpg(1/1)", title.getText().toString());
	}

	private static ListView openPhotos() {
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.tab_photo).performClick();
		// The pull-to-refresh wrapper holds the real ListView that the assertions read.
		ListView days = ((PullToRefreshListView) photoTab(main).findViewById(R.id.lv_photo_list)).getRefreshableView();
		// Waiting for shown rows covers both the day scan and the tab switch.
		Host.waitUntil("the days", () -> rows(days) > 0 && days.isShown());
		return days;
	}

	private static View photoTab(MainActivity main) {
		// Returns the view of the first PhotoFragment in the activity's fragment manager, or null
		// when none is there.
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof PhotoFragment) {
				return fragment.getView();
			}
		}
		return null;
	}

	private static AbsListView openDay(ListView days, int row) {
		days.performItemClick(null, row, row);
		PhotoListActivity list = Host.waitFor(PhotoListActivity.class);
		AbsListView grid = list.findViewById(R.id.gridview);
		// The grid gets its adapter once the day's files have been read.
		Host.waitUntil("the day's files", () -> grid.getAdapter() != null);
		return grid;
	}

	private static int rows(ListView list) {
		// Header and footer views count in getCount; with one header and two days the count is 3
		// and this gives 2.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String text(ListView list, int row, int id) {
		// Builds a new row view from the adapter instead of reading on-screen children, so rows
		// that are scrolled away can still be read.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static String name(AbsListView grid, int cell) {
		return ((PhotoItem) grid.getItemAtPosition(cell)).getName();
	}

	/** A finger drawn from the right edge to the left one. */
	private static void swipeLeft(View pager) {
		// Each event shares the down time t; the event times step by 10 ms.
		long t = SystemClock.uptimeMillis();
		float w = pager.getWidth(), y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		// Eight moves step left by a tenth of the width each, from 0.8 to 0.1 of it; on a
		// 480-pixel pager that is 384 down to 48.
		for (int i = 1; i <= 8; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		Host.pump();
	}

	/** A day's folder as the live view makes it, with its snapshots (64x48 JPEGs) and clips. */
	private static File day(String date, String... names) throws IOException {
		// The folder comes from the application's own path rule, so the app reads exactly the
		// files written here.
		File dir = new File(((MyApplication) Host.app()).getPicturePath(true, date));
		for (String name : names) {
			File file = new File(dir, name);
			// Clips get twelve frames, which the tests expect to be large enough to be listed.
			if (name.endsWith(".mp4")) {
				clip(file, 12);
				continue;
			}
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLUE);
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		return dir;
	}

	/** An H.264 MP4 of noise frames: 12 frames make well over 20 KB, one frame well under. */
	private static void clip(File file, int frames) throws IOException {
		// 25 frames per second, so twelve frames make about half a second of video.
		SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 25);
		// Seeding with the frame count makes each clip length give the same bytes on every run.
		Random random = new Random(frames);
		for (int i = 0; i < frames; i++) {
			Picture picture = Picture.create(64, 48, ColorSpace.RGB);
			// Random bytes in every plane leave the encoder little to compress, so the file size
			// grows with the frame count.
			for (byte[] plane : picture.getData()) {
				random.nextBytes(plane);
			}
			encoder.encodeNativeFrame(picture);
		}
		encoder.finish();
	}
}
