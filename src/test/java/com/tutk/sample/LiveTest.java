/*
 * Tests the live view on the simulated cameras: one window or four, paging, stopping and picking
 * channels, SD/HD, PTZ, reconnecting, snapshots, recording, sound and talk. open() fills the
 * fields live and cells, which every test then reads. A window counts as showing a channel only
 * when its drawn pixels match that channel's colour in COLOURS, so the checks follow decoded
 * pictures. Sound is counted through a ShadowAudioTrack listener added before each test and
 * removed after it, together with any audio record source.
 */
package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.application.MyApplication;
import com.tutk.model.PreviewInfo;
import com.tutk.surface.CustomSurfaceView;
import com.tutk.surface.Preview;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import sim.SimCamera;
import sim.SimCameras;

/** Live view (jobs L1-L12), from the device list of the app's start, with the simulated cameras. */
public class LiveTest extends AppTest {
	/**
	 * FOUR gets four windows from open(); ONE gets one.
	 */
	static final String FOUR = "AB3DEF7HJK9MNPQ2RST5", ONE = "CD4FGH8JKL2MNP6QRS9T";
	/** The simulated cameras' picture colour of channels 1-4. */
	static final int[] COLOURS = { 0x1E88E5, 0xE53935, 0x43A047, 0xFDD835 };

	/**
	 * Set by open() and read by every test and helper after it.
	 */
	private PreviewActivity live;
	private Preview[] cells;
	/**
	 * Bytes of non-silent audio written to any AudioTrack during the test.
	 */
	private final AtomicLong pcm = new AtomicLong();
	private final ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> {
		// A buffer counts in full once any byte is nonzero, so all-zero buffers add nothing; e.g.
		// a 3200-byte buffer with one nonzero byte adds 3200.
		for (byte b : data) {
			if (b != 0) {
				pcm.addAndGet(data.length);
				return;
			}
		}
	};

	@Before
	public void switchOn() {
		ShadowAudioTrack.addAudioDataListener(counter);
	}

	@After
	public void end() {
		ShadowAudioTrack.removeAudioDataListener(counter);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void liveVideoShowsInFourWindowsAndInOne() {
		open(FOUR);
		tap(live.imgSplit);
		// In one-window mode the shown window is taken to be over four times as wide as a hidden
		// one.
		Host.waitUntil("one window", () -> cells[0].getWidth() > 4 * cells[1].getWidth());
		waitShows(0, 1);
	}

	@Test
	public void pagesThroughChannelsToTheEnds() {
		open(FOUR);
		tap(live.imgLastPage);
		// Backward from the first page, and forward while one page holds all four channels, give
		// these end toasts.
		toast(R.string.first_page);
		tap(live.imgNextPage);
		toast(R.string.last_page);
		tap(live.imgSplit);
		for (int ch = 2; ch <= 4; ch++) {
			tap(live.imgNextPage);
			waitShows(ch - 1, ch);
			// The window for the channel shown now is the wide one; window 1 is narrow.
			assertTrue(cells[ch - 1].getWidth() > 4 * cells[0].getWidth());
		}
		tap(live.imgNextPage);
		toast(R.string.last_page);
		for (int ch = 3; ch >= 1; ch--) {
			tap(live.imgLastPage);
			waitShows(ch - 1, ch);
		}
		tap(live.imgLastPage);
		toast(R.string.first_page);
	}

	@Test
	public void stopsAWindowAndPicksAChannelForIt() throws Exception {
		open(FOUR);
		tap(live.findViewById(R.id.img_stop));
		// Stop empties the selected window 1: the add layer shows and no channel is held.
		Host.waitUntil("window 1 empty", () -> cells[0].getLayoutAdd().isShown() && cells[0].getSurfaceView().getPreviewInfo() == null);
		pickChannel(2);
		// Channel 2 is open in window 2 already, so picking it is refused.
		toast(R.string.has_been_open);
		pickChannel(1);
		waitShows(0, 1);
	}

	@Test
	public void pagingIntoStoppedWindowsOfOneGivesEachItsOwnChannel() {
		open(FOUR);
		tap(live.findViewById(R.id.img_stop));
		Host.waitUntil("window 1 empty", () -> cells[0].getSurfaceView().getPreviewInfo() == null);
		// Window 3 is selected first so the stop empties it.
		tap(cells[2].getSurfaceView());
		tap(live.findViewById(R.id.img_stop));
		Host.waitUntil("window 3 empty", () -> cells[2].getSurfaceView().getPreviewInfo() == null);
		tap(cells[1].getSurfaceView());
		tap(live.imgSplit);
		tap(live.imgLastPage);
		// Paging back from window 2 into the empty window 1 gives it channel 1, not a channel held
		// elsewhere.
		Host.waitUntil("window 1 on channel 1", () -> channel(0) == 1);
		assertEquals("window 2 keeps its channel", 2, channel(1));
		tap(live.imgNextPage);
		tap(live.imgNextPage);
		// Two pages forward reach the empty window 3, which gets channel 3 while windows 1 and 2
		// keep theirs.
		Host.waitUntil("window 3 on channel 3", () -> channel(2) == 3);
		assertEquals("window 2 keeps its channel", 2, channel(1));
		assertEquals("window 1 keeps its channel", 1, channel(0));
	}

	/** The channel a window holds, or 0 while it holds none. */
	private int channel(int window) {
		PreviewInfo info = cells[window].getSurfaceView().getPreviewInfo();
		return info == null ? 0 : info.getChannel();
	}

	@Test
	public void switchesBetweenSdAndHd() {
		open(FOUR);
		// The decoded SD picture is 160 pixels wide and HD is 320.
		assertEquals(160, picture(0).getWidth());
		tap(live.findViewById(R.id.txt_hd));
		Host.waitUntil("the HD picture and label", () -> picture(0).getWidth() == 320
				&& cells[0].getTextCh().getText().toString().endsWith("(" + live.getString(R.string.hd) + ")"));
		tap(live.findViewById(R.id.txt_hd));
		Host.waitUntil("the SD picture", () -> picture(0).getWidth() == 160);
		waitShows(0, 1);
	}

	@Test
	public void ptzFollowsDragsAndPinches() {
		open(FOUR);
		tap(live.findViewById(R.id.img_ptz));
		View layer = cells[0].getLayoutPTZ();
		Host.waitUntil("the PTZ layer", () -> layer.isShown() && layer.getWidth() > 100);
		float x = layer.getWidth() / 2f, y = layer.getHeight() / 2f, d = layer.getWidth() / 3f;
		SimCamera cam = SimCameras.get(FOUR);
		touch(layer, MotionEvent.ACTION_DOWN, x, y);
		touch(layer, MotionEvent.ACTION_MOVE, x + d, y);
		// Each step waits for the command code the camera last received: a drag right gives 4, a
		// drag up-left 5 and lifting 10.
		waitPtz(cam, 4);
		touch(layer, MotionEvent.ACTION_MOVE, x - d, y - d);
		waitPtz(cam, 5);
		touch(layer, MotionEvent.ACTION_UP, x - d, y - d);
		waitPtz(cam, 10);
		touch(layer, MotionEvent.ACTION_DOWN, x, y);
		// Pointer index 1 goes down at 20 pixels from the first, starting a pinch.
		touch(layer, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 20, y);
		touch(layer, MotionEvent.ACTION_MOVE, x, y, x + d, y);
		// Spreading the two pointers apart gives code 17, closing them again 18, and lifting both
		// 10.
		waitPtz(cam, 17);
		touch(layer, MotionEvent.ACTION_MOVE, x, y, x + 10, y);
		waitPtz(cam, 18);
		touch(layer, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 10, y);
		touch(layer, MotionEvent.ACTION_UP, x, y);
		waitPtz(cam, 10);
	}

	@Test
	public void ptzTapLeavesNoSenderRunning() {
		open(FOUR);
		tap(live.findViewById(R.id.img_ptz));
		View layer = cells[0].getLayoutPTZ();
		Host.waitUntil("the PTZ layer", () -> layer.isShown() && layer.getWidth() > 100);
		touch(layer, MotionEvent.ACTION_DOWN, 10, 10);
		touch(layer, MotionEvent.ACTION_UP, 10, 10);
		// The sender counts as ended once no live thread has the class Preview$PtzThread.
		Host.waitUntil("the PTZ sender ended", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().equals(Preview.class.getName() + "$PtzThread")));
	}

	@Test
	public void reconnectsAnOfflineWindow() {
		open(FOUR);
		SimCamera cam = SimCameras.get(FOUR);
		cam.setOnline(false);
		Host.waitUntil("the offline layer", () -> cells[0].getLayoutOffline().isShown());
		tap(cells[0].getLayoutOffline());
		// A tap on the offline layer while the camera is still off only shows the offline tip.
		toast(R.string.device_offline_tip);
		cam.setOnline(true);
		// A non-negative AV index is taken as the connection being back.
		Host.waitUntil("the camera back", () -> Host.camera(FOUR).getAvIndex() >= 0);
		tap(cells[0].getLayoutOffline());
		waitShows(0, 1);
	}

	@Test
	public void windowJustPickedForAnOfflineCameraTellsItIsOffline() throws Exception {
		open(FOUR);
		tap(live.findViewById(R.id.img_stop));
		Host.waitUntil("window 1 empty", () -> cells[0].getLayoutAdd().isShown() && cells[0].getSurfaceView().getPreviewInfo() == null);
		SimCameras.get(FOUR).setOnline(false);
		// A negative AV index is taken as the app having seen the camera go offline.
		Host.waitUntil("the camera offline", () -> Host.camera(FOUR).getAvIndex() < 0);
		pickChannel(1);
		toast(R.string.open_realtime_failed);
		tap(cells[0].getLayoutOffline());
		toast(R.string.device_offline_tip);
	}

	@Test
	public void snapshotSavesTheLivePicture() {
		open(FOUR);
		File dir = Host.pictureFolder();
		tap(live.findViewById(R.id.img_cap));
		Host.waitUntil("a JPEG", () -> files(dir, ".jpg").length == 1 && BitmapFactory.decodeFile(files(dir, ".jpg")[0].getPath()) != null);
		Bitmap jpeg = BitmapFactory.decodeFile(files(dir, ".jpg")[0].getPath());
		assertEquals(160, jpeg.getWidth());
		// Pixel (120, 24) of the 160-pixel-wide JPEG must be near channel 1's colour.
		assertTrue(near(jpeg.getPixel(120, 24), COLOURS[0]));
	}

	@Test
	public void recordsAClipOfOneWindowAtATime() throws Exception {
		open(FOUR);
		File dir = Host.pictureFolder();
		tap(live.imgRecord);
		tap(cells[1].getSurfaceView());
		tap(live.imgRecord);
		// Record is already running for window 1, so starting it for window 2 is refused with this
		// toast.
		toast(R.string.writing_mp4);
		tap(cells[0].getSurfaceView());
		// Over 12000 bytes is taken as a clip with frames in it.
		Host.waitUntil("the clip growing", () -> files(dir, ".mp4").length == 1 && files(dir, ".mp4")[0].length() > 12_000);
		Host.waitUntil("record enabled", () -> live.imgRecord.isEnabled());
		tap(live.imgRecord);
		File clip = files(dir, ".mp4")[0];
		// The saved file must parse as MP4 with more than 10 video frames.
		assertTrue(MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(clip)).getVideoTracks().get(0).getMeta().getTotalFrames() > 10);
		// a clip of a stopped window has no frames: it is too short and deleted
		tap(live.findViewById(R.id.img_stop));
		Host.waitUntil("window 1 empty", () -> cells[0].getLayoutAdd().isShown());
		tap(live.imgRecord);
		Host.waitUntil("record enabled", () -> live.imgRecord.isEnabled());
		tap(live.imgRecord);
		toast(R.string.generated_files);
		// Still one MP4: the empty second clip was not kept.
		assertEquals(1, files(dir, ".mp4").length);
	}

	@Test
	public void playsLiveSoundOfAOneChannelCamera() {
		open(ONE);
		// A one-channel camera opens in one-window mode with the one-window split icon, and paging
		// forward is hidden.
		assertTrue(cells[0].getWidth() > 4 * cells[1].getWidth() && Host.shows(live.imgSplit, R.drawable.split1_selector));
		assertEquals(View.GONE, live.imgNextPage.getVisibility());
		tap(live.findViewById(R.id.img_voice));
		// Over 16000 bytes is taken as the live sound playing.
		Host.waitUntil("sound", () -> pcm.get() > 16000);
		tap(live.findViewById(R.id.img_voice));
		// Voice off must also release the application's audio track.
		assertNull(((MyApplication) Host.app()).getAudioTrack());
	}

	@Test
	public void talksBothWays() {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
				// A read of len bytes sleeps len/16 ms, 16 bytes a millisecond, e.g. 3200 bytes
				// take 200 ms, so the microphone delivers at a steady pace.
				SystemClock.sleep(len / 16);
				return len;
			}
		});
		open(FOUR);
		SimCamera cam = SimCameras.get(FOUR);
		tap(live.findViewById(R.id.img_intercom));
		Host.waitUntil("talk", () -> live.isIntercom());
		Host.waitUntil("the camera hears the phone", () -> cam.talkBytes() > 5000);
		Host.waitUntil("the phone plays the camera", () -> pcm.get() > 16000);
		tap(live.findViewById(R.id.img_voice));
		// Voice cannot be toggled while talk is on.
		toast(R.string.intercoming);
		tap(live.findViewById(R.id.img_intercom));
		// Talk closed on both sides: the camera reports channel -1.
		Host.waitUntil("talk closed", () -> !live.isIntercom() && cam.talkChannel() == -1);
	}

	/**
	 * Saves the camera, starts the app, taps the camera in the device list and waits until each window shows its
	 * channel: 1-4 for four channels (never channel 0), 1 in one window for one.
	 */
	private void open(String uid) {
		live = Host.liveView(uid);
		cells = live.getPreviewFragment().previews;
		// One window for ONE, four otherwise; window i must show channel i + 1.
		for (int i = 0; i < (uid.equals(ONE) ? 1 : 4); i++) {
			waitShows(i, i + 1);
		}
	}

	private static void tap(View view) {
		view.performClick();
		// The click's queued work runs before the test goes on.
		Host.pump();
	}

	private static void toast(int text) {
		// String.valueOf turns a missing toast into "null", which fails the match instead of
		// throwing; the expected text is trimmed first.
		Host.waitUntil("toast " + text, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(Host.app().getString(text).trim()));
		// Reset so the next toast() cannot match this same toast.
		ShadowToast.reset();
	}

	/** Taps the empty window 1 and picks a channel from the list it opens. */
	private void pickChannel(int ch) throws Exception {
		tap(cells[0].getLayoutAdd());
		// The channel popup is a private field, read by reflection once the add layer has opened
		// it.
		Field f = PreviewActivity.class.getDeclaredField("popupWindowChannel");
		f.setAccessible(true);
		ListView channels = ((PopupWindow) f.get(live)).getContentView().findViewById(R.id.listview);
		// Channels are numbered from 1 in the list positions 0 up, so channel 2 is position 1.
		channels.performItemClick(null, ch - 1, ch - 1);
		Host.pump();
	}

	/** Waits until the window is open (not connecting) and its view, drawn, shows the channel's picture. */
	private void waitShows(int window, int ch) {
		Host.waitUntil("window " + (window + 1) + " showing channel " + ch, () -> {
			CustomSurfaceView view = cells[window].getSurfaceView();
			// A window that is still connecting, or has no size yet, cannot show the picture.
			if (cells[window].getLayoutConnect().isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
				return false;
			}
			Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bmp));
			// Sampled three quarters across and a fifth down, e.g. pixel (240, 48) of a 320 x 240
			// view.
			return near(bmp.getPixel(bmp.getWidth() * 3 / 4, bmp.getHeight() / 5), COLOURS[ch - 1]);
		});
	}

	/** The picture last decoded in a window. */
	private Bitmap picture(int window) {
		try {
			// The last decoded bitmap is private to CustomSurfaceView, so it is read by
			// reflection.
			Field f = CustomSurfaceView.class.getDeclaredField("bitmap");
			f.setAccessible(true);
			return (Bitmap) f.get(cells[window].getSurfaceView());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean near(int p, int rgb) {
		for (int shift = 0; shift < 24; shift += 8) {
			// Blue, green and red are each compared and alpha is ignored; each may differ by up to
			// 40. E.g. 0x2090E0 against 0x1E88E5 differs by 2, 8 and 5, so it is near.
			if (Math.abs((p >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 40) {
				return false;
			}
		}
		return true;
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds x, y pairs, one per pointer; pointer ids run from 0 up.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same uptime; the event goes through dispatchTouchEvent
		// like a real touch.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		Host.pump();
	}

	private static void waitPtz(SimCamera cam, int cmd) {
		// The camera's last PTZ packet must start with 1 and carry the expected code second.
		Host.waitUntil("PTZ " + cmd, () -> cam.lastPtz() != null && cam.lastPtz()[0] == 1 && cam.lastPtz()[1] == cmd);
	}

	private static File[] files(File dir, String ext) {
		File[] all = dir.listFiles((d, name) -> name.endsWith(ext));
		// listFiles gives null when the folder is missing, which becomes an empty array.
		return all == null ? new File[0] : all;
	}
}
