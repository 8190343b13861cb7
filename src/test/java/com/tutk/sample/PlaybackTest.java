/*
 * Tests the playback screen, opened from live view for a simulated camera, and the alarm clip
 * screen, reached through the alarms tab. openPlayback stores the screen's fragment in a static
 * field, and end uses it after each test to stop the fragment's frame thread. The tests wait on
 * the app through Host.waitUntil and Host.run, and they steer the timebar, calendar and seek bar
 * with touch events. They compare times in two forms: millisecond instants on the timebar, and the
 * surface's playback time in seconds. The surface's time is turned into an instant by subtracting
 * the default zone's raw offset.
 */
package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lordetra.DeviceUtil;
import com.lordetra.RecordDataExistTimeSegment;
import com.lordetra.ScalableTimebarView;
import com.refersh.PullToRefreshListView;
import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.application.MyApplication;
import com.tutk.bll.DatePickerPopWin;
import com.tutk.bll.MonthDateView;
import com.tutk.fragment.PlaybackFragment;
import com.tutk.sample.alarm.AlarmDetailActivity;
import com.tutk.sample.alarm.AlarmListActivity;
import com.tutk.sample.alarm.AlarmVideoActivity;
import com.tutk.surface.CustomSurfaceView;
import com.tutk.surface.Playback;
import com.tutk.surface.Preview;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTest {
	/**
	 * Uids of the two simulated cameras used: the tests expect recordings from the first and none
	 * from the second.
	 */
	static final String DISK = "AB3DEF7HJK9MNPQ2RST5";
	static final String NO_RECORDS = "EF5GHJ9KLM3NPQ7RST2U";
	static final long HOUR = 3600_000L;
	/**
	 * Set by openPlayback and read by end; it stays null in the alarm-clip tests, so end does
	 * nothing there.
	 */
	private static PlaybackFragment playback;

	@After
	public void end() throws Exception {
		if (playback != null) {
			// the screen's frame thread outlives the screen (nothing closes it on leaving): stop it with the test, before
			// the cameras go off, so that it posts no offline tip into the next test
			Thread frames = (Thread) field(playback, "frameThread");
			playback.closeFrameThread(null);
			if (frames != null) {
				// The join waits at most five seconds, so a thread that does not stop cannot hang
				// the test run.
				frames.join(5000);
			}
			playback = null;
		}
	}

	@Test
	public void showsTheDaysRecordingsOnTheTimebar() {
		PlaybackActivity pb = openPlayback(DISK);
		ScalableTimebarView bar = timebar(pb, 0);
		long midnight = midnight(0), now = Host.now();
		List<Long> expected = new ArrayList<>();
		// Twelve two-hour slots from midnight, leaving out the third one (k == 2) and any slot
		// starting within a minute of now; at 09:30 that is 00:00, 02:00, 06:00 and 08:00.
		for (int k = 0; k < 12; k++) {
			// channel 1: 100 minutes every two hours, none at 04:00
			if (k != 2 && midnight + k * 2 * HOUR < now - 60_000) {
				expected.add(midnight + k * 2 * HOUR);
			}
		}
		// Only as many leading starts as expected are compared; later entries of the list are not
		// checked.
		assertEquals(expected, starts(bar).subList(0, expected.size()));
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.GONE, pb.findViewById(R.id.layout_no_record).getVisibility());
		assertEquals(day(0), text(pb, R.id.txt_calender));
	}

	@Test
	public void cameraWithoutRecordsShowsTheNoRecordPanel() {
		PlaybackActivity pb = openPlayback(NO_RECORDS);
		// The lookup runs once the surface has a channel; the three seconds let it finish before
		// the test checks the empty result.
		Host.waitUntil("the channel set", () -> surface(pb).getPreviewInfo() != null);
		Host.run(3000);
		assertEquals(View.VISIBLE, pb.findViewById(R.id.layout_no_record).getVisibility());
		assertEquals(View.GONE, pb.getmScalableTimebarView().getVisibility());
		assertTrue(pb.getmScalableTimebarView().getRecordDataExistTimeClipsList().isEmpty());
	}

	@Test
	public void picksAnotherDayFromTheCalendarAndTheArrows() throws Exception {
		PlaybackActivity pb = openPlayback(DISK);
		timebar(pb, 0);
		// The right arrow on today must leave the day unchanged.
		pb.findViewById(R.id.img_right_arrow).performClick();
		Host.pump();
		assertEquals("no day after today", day(0), text(pb, R.id.txt_calender));
		pb.findViewById(R.id.img_left_arrow).performClick();
		timebar(pb, -1);
		assertEquals(day(-1), text(pb, R.id.txt_calender));

		// the calendar shows the month of the day shown: pick another day of it
		int pick = sameMonth(-2, -1) ? -2 : 0;
		pb.findViewById(R.id.txt_calender).performClick();
		Host.pump();
		// The popup is a private field of the activity, so the test reads it by reflection.
		DatePickerPopWin popup = (DatePickerPopWin) field(pb, "datePickerPopWin");
		assertTrue(popup.isShowing());
		tapDay(popup.monthDateView, pick);
		popup.getContentView().findViewById(R.id.iv_confirm).performClick();
		timebar(pb, pick);
		assertEquals(day(pick), text(pb, R.id.txt_calender));
		assertFalse(popup.isShowing());
	}

	@Test
	public void playsBackFromADragAndTheCursorFollowsTheFrames() {
		PlaybackActivity pb = openPlayback(DISK);
		CustomSurfaceView csv = play(pb);
		ScalableTimebarView bar = pb.getmScalableTimebarView();
		long from = bar.getCurrentTimeInMillisecond();
		Host.waitUntil("the cursor moves on", () -> bar.getCurrentTimeInMillisecond() >= from + 3000);
		// Playback seconds are local wall time; subtracting the raw offset gives an instant
		// comparable with the cursor.
		long frame = csv.getiPbTime() * 1000 - TimeZone.getDefault().getRawOffset();
		assertTrue(Math.abs(bar.getCurrentTimeInMillisecond() - frame) <= 2000);
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(bar.getCurrentTimeInMillisecond())), text(pb, R.id.txt_datetime));
	}

	@Test
	public void seeksAnotherDaysRecording() {
		PlaybackActivity pb = openPlayback(DISK);
		timebar(pb, 0);
		pb.findViewById(R.id.img_left_arrow).performClick();
		ScalableTimebarView bar = timebar(pb, -1);
		CustomSurfaceView csv = surface(pb);
		// Yesterday's 01:00 and 07:00 are both inside recordings, apart from the left-out 04:00
		// slot, so frames should come from near each point.
		drag(bar, midnight(-1) + HOUR);
		Host.waitUntil("frames from 01:00", () -> near(csv, midnight(-1) + HOUR, 120));
		drag(bar, midnight(-1) + 7 * HOUR);
		Host.waitUntil("frames from 07:00", () -> near(csv, midnight(-1) + 7 * HOUR, 120));
		Host.run(2000);
		// After settling, the frames shown must be within two seconds of the cursor.
		assertTrue(near(csv, bar.getCurrentTimeInMillisecond(), 2));
	}

	@Test
	public void pausesAndResumes() {
		PlaybackActivity pb = openPlayback(DISK);
		timebar(pb, 0);
		pb.findViewById(R.id.img_stop).performClick();
		assertFalse("nothing to pause before playing", pb.isPause());
		CustomSurfaceView csv = play(pb);
		pb.findViewById(R.id.img_stop).performClick();
		assertTrue(pb.isPause());
		Host.run(1000);
		// Read one second after pausing, so frames still in flight have arrived.
		long paused = csv.getiPbTime();
		Host.run(3000);
		assertEquals(paused, csv.getiPbTime());
		pb.findViewById(R.id.img_stop).performClick();
		Host.waitUntil("playing on", () -> csv.getiPbTime() > paused);
		// the paused time is not caught up: 1X again from the resume
		long start = Host.now(), at = csv.getiPbTime();
		Host.run(2000);
		// Seconds played may not exceed real seconds plus one: a two-second run allows at most
		// three.
		assertTrue(csv.getiPbTime() - at <= (Host.now() - start) / 1000 + 1);

		// paused, the user picks the day before: its recordings are looked up all the same
		pb.findViewById(R.id.img_stop).performClick();
		assertTrue(pb.isPause());
		pb.findViewById(R.id.img_left_arrow).performClick();
		// The timebar must still fill with yesterday's recordings while playback is paused.
		timebar(pb, -1);
	}

	@Test
	public void todaysBarStartsAtLocalMidnightWhereTheUtcDayIsAnother() {
		// late evening west of UTC, or early morning east of it
		int hour = (int) (Host.now() / HOUR % 24);
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hour < 12 ? -(hour + 3) : 26 - hour)));
		PlaybackActivity pb = openPlayback(NO_RECORDS);
		assertEquals(day(0), text(pb, R.id.txt_calender));
		assertEquals(midnight(0), pb.getmScalableTimebarView().getMostLeftTimeInMillisecond());
	}

	@Test
	public void changesTheSpeed() {
		PlaybackActivity pb = openPlayback(DISK);
		timebar(pb, 0);
		pb.findViewById(R.id.img_fast).performClick();
		assertEquals("no speed before playing", "1X", text(pb, R.id.txt_fast));
		CustomSurfaceView csv = play(pb);
		// At 1X, three seconds of real time should play no more than 4.5 seconds of recording.
		assertTrue("1X: the frames' own pace", advance(csv, 3000) <= 4.5);
		for (String label : new String[] { "2X", "4X", "8X" }) {
			pb.findViewById(R.id.img_fast).performClick();
			assertEquals(label, text(pb, R.id.txt_fast));
		}
		// The pause lets the 8X rate take effect before it is measured.
		Host.run(1500);
		assertTrue("8X: at least twice as fast", advance(csv, 3000) >= 6);
		// One more click past 8X wraps around to 1X.
		pb.findViewById(R.id.img_fast).performClick();
		assertEquals("1X", text(pb, R.id.txt_fast));
		assertEquals(1, surface(pb).getSpeed());
	}

	@Test
	public void switchesBetweenSDAndHD() {
		PlaybackActivity pb = openPlayback(DISK);
		timebar(pb, 0);
		pb.findViewById(R.id.txt_hd).performClick();
		assertEquals(pb.getString(R.string.loading_video), ShadowToast.getTextOfLatestToast());
		CustomSurfaceView csv = play(pb);
		// the switch queues 8, 7, 10 and 9 at once: let their numbers cross a multiple of 16 (they are sent in order)
		MyApplication app = (MyApplication) pb.getApplication();
		// The empty loop only waits, reading the application's sequence number until its remainder
		// mod 16 is 14, right before the switch is clicked.
		while (app.getSeqNo() % 16 != 14) {
		}
		pb.findViewById(R.id.txt_hd).performClick();
		Host.waitUntil("the HD label", () -> text(pb, R.id.txt_hd).equals(pb.getString(R.string.hd)));
		assertTrue(text(pb, R.id.text_ch).endsWith("(" + pb.getString(R.string.hd) + ")"));
		Host.waitUntil("HD frames", () -> csv.getiPbTime() > 0);
		Host.run(1000);
		// The main stream's snapshot is 320 pixels wide, against 160 for the default stream in the
		// snapshot test.
		assertEquals("a picture of the main stream", 320, snapshot(pb).outWidth);
	}

	@Test
	public void takesASnapshotIntoTheDaysPictureFolder() {
		PlaybackActivity pb = openPlayback(DISK);
		play(pb);
		BitmapFactory.Options picture = snapshot(pb);
		assertEquals(160, picture.outWidth);
		assertEquals(120, picture.outHeight);
	}

	@Test
	public void listensToThePlayback() {
		AtomicLong bytes = new AtomicLong();
		// The listener sums the bytes written to any audio track, whatever track plays them.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
		PlaybackActivity pb = openPlayback(DISK);
		CustomSurfaceView csv = play(pb);
		Host.run(1000);
		assertEquals("silent until asked", 0, bytes.get());
		pb.findViewById(R.id.img_voice).performClick();
		assertTrue(csv.getVoice());
		Host.waitUntil("sound", () -> bytes.get() > 8000);
		pb.findViewById(R.id.img_voice).performClick();
		assertFalse(csv.getVoice());
		// Turning the sound off also drops the application's audio track.
		assertNull(((MyApplication) pb.getApplication()).getAudioTrack());
	}

	@Test
	public void leavesBackToLiveView() {
		PlaybackActivity pb = openPlayback(DISK);
		play(pb);
		pb.findViewById(R.id.img_back).performClick();
		PreviewActivity live = Host.waitFor(PreviewActivity.class);
		assertTrue(pb.isDestroyed());
		// Live view takes its cells' channels back after the playback screen is gone; each cell
		// must have preview info again.
		Host.waitUntil("the windows' channels back", () -> {
			for (Preview cell : live.getPreviewFragment().previews) {
				if (cell.getSurfaceView().getPreviewInfo() == null) {
					return false;
				}
			}
			return true;
		});
		Host.run(1500);
	}

	@Test
	public void playsAgainAfterTheCursorWentBackToNow() {
		PlaybackActivity pb = openPlayback(DISK);
		CustomSurfaceView csv = play(pb);
		ScalableTimebarView bar = pb.getmScalableTimebarView();
		// Dragging an hour past now puts the cursor where there is no recording, so the frames
		// stop.
		drag(bar, Host.now() + HOUR);
		Host.run(3000);
		long stopped = csv.getiPbTime();
		Host.run(1500);
		assertEquals("no frames after the stop", stopped, csv.getiPbTime());
		drag(bar, inFirstRecording(bar));
		// A time different from the one at the stop shows that playback started again rather than
		// showing the old frame.
		Host.waitUntil("frames again", () -> csv.getiPbTime() > 0 && csv.getiPbTime() != stopped);
	}

	@Test
	public void playsAnAlarmClipWithItsSeekBar() {
		sim.Alarm alarm = makeAlarm();
		AlarmVideoActivity video = openAlarmVideo();
		// The clip spans thirty seconds on each side of the alarm.
		assertEquals(time(alarm.timeMs - 30_000), text(video, R.id.txt_begin_time));
		assertEquals(time(alarm.timeMs + 30_000), text(video, R.id.txt_end_time));
		video.findViewById(R.id.img_replay_play_h).performClick();
		SeekBar seek = video.findViewById(R.id.setting_view_bright_seekbar);
		Host.waitUntil("the clip plays", () -> seek.getProgress() >= 3);
		// drag the seek bar to 40 s, 10 s after the alarm
		touch(seek, MotionEvent.ACTION_DOWN, seekX(seek, 40), seek.getHeight() / 2);
		touch(seek, MotionEvent.ACTION_UP, seekX(seek, 40), seek.getHeight() / 2);
		// Reaching 41 shows that frames come from after the seek point; the bound of 50 rules out
		// a jump further on.
		Host.waitUntil("frames from 10 s after the alarm", () -> seek.getProgress() >= 41);
		assertTrue(seek.getProgress() <= 50);
		leave(video);
	}

	@Test
	public void pausesSnapsRecordsAndSoundsAnAlarmClip() {
		AtomicLong bytes = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> bytes.addAndGet(data.length));
		makeAlarm();
		AlarmVideoActivity video = openAlarmVideo();
		video.findViewById(R.id.img_replay_play_h).performClick();
		SeekBar seek = video.findViewById(R.id.setting_view_bright_seekbar);
		Host.waitUntil("the clip plays", () -> seek.getProgress() >= 1);
		video.findViewById(R.id.img_replay_voice_h).performClick();
		Host.waitUntil("sound", () -> bytes.get() > 8000);

		video.findViewById(R.id.img_replay_play_h).performClick();
		Host.run(1500);
		int paused = seek.getProgress();
		Host.run(2500);
		assertEquals(paused, seek.getProgress());
		video.findViewById(R.id.img_replay_play_h).performClick();
		Host.waitUntil("playing on", () -> seek.getProgress() > paused);

		// Counts only files of nonzero length, so a recording that is still empty does not count
		// yet.
		int pictures = files(".jpg"), clips = files(".mp4");
		video.findViewById(R.id.img_cap).performClick();
		Host.waitUntil("a picture", () -> files(".jpg") > pictures);
		video.findViewById(R.id.img_record).performClick();
		Host.run(2500);
		video.findViewById(R.id.img_record).performClick();
		// Stopping the recording must leave exactly one new nonempty clip.
		assertEquals(clips + 1, files(".mp4"));
		leave(video);
	}

	@Test
	public void alarmClipPausedByTheUserStaysPausedWhileTheAppIsLeft() {
		makeAlarm();
		AlarmVideoActivity video = openAlarmVideo();
		View play = video.findViewById(R.id.img_replay_play_h);
		play.performClick();
		SeekBar seek = video.findViewById(R.id.setting_view_bright_seekbar);
		Host.waitUntil("the clip plays", () -> seek.getProgress() >= 1);
		play.performClick();
		assertTrue(Host.shows(play, R.drawable.video_play_selector));
		// the user leaves the app and comes back
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		// The lifecycle calls go straight through instrumentation, as when the app goes to the
		// background and comes back.
		android.callActivityOnPause(video);
		assertTrue(Host.shows(play, R.drawable.video_play_selector));
		android.callActivityOnResume(video);
		assertTrue(Host.shows(play, R.drawable.video_play_selector));
		leave(video);
	}

	@Test
	public void alarmClipOfAnOfflineCameraGivesTheOfflineTip() {
		makeAlarm();
		AlarmVideoActivity video = openAlarmVideo();
		sim.SimCameras.get(DISK).setOnline(false);
		// A negative AV index marks the app's session to the camera as gone.
		Host.waitUntil("the camera offline", () -> Host.camera(DISK).getAvIndex() < 0);
		video.findViewById(R.id.img_replay_play_h).performClick();
		assertEquals(video.getString(R.string.device_offline_tip), ShadowToast.getTextOfLatestToast());
		leave(video);
	}

	// ---- the app's screens

	private static PlaybackActivity openPlayback(String uid) {
		PreviewActivity live = Host.liveView(uid);
		liveVideo(live, uid);
		// The button is clicked again on each check until the playback screen is on top, with a
		// pump after each click.
		Host.waitUntil("playback from live view", () -> {
			live.findViewById(R.id.btn_playback).performClick();
			Host.pump();
			return Host.top() instanceof PlaybackActivity;
		});
		PlaybackActivity pb = (PlaybackActivity) Host.top();
		// The first fragment of the playback screen is taken as its PlaybackFragment and kept for
		// end.
		playback = (PlaybackFragment) pb.getSupportFragmentManager().getFragments().get(0);
		return pb;
	}

	/** Waits, as a user would, for live video in every window of the camera (and for live view to settle). */
	private static void liveVideo(PreviewActivity live, String uid) {
		// Live view shows at most four windows; a camera with eight channels fills four.
		int windows = Math.min(4, Host.camera(uid).getChannelCount());
		Host.waitUntil("live video", () -> {
			int shown = 0;
			for (Preview cell : live.getPreviewFragment().previews) {
				// A cell counts as showing video once its surface's H264 value is no longer -1.
				shown += cell.getSurfaceView().getH264() != -1 ? 1 : 0;
			}
			return shown == windows;
		});
		Host.run(500);
	}

	/** A motion alarm of channel 1, raised as the camera raises one and stored as the app stores it. */
	private static sim.Alarm makeAlarm() {
		// The camera is saved before launch, so the app starts with it in its list.
		Host.saveCamera(DISK);
		Host.launch(InitActivity.class);
		Host.waitFor(MainActivity.class);
		sim.SimCamera cam = sim.SimCameras.get(DISK);
		// the camera keeps pushes on from earlier runs: wait for this run's connection (and its disk count) too
		Host.waitConnected(DISK);
		Host.waitUntil("alarm pushes on", () -> cam.pushOn() && cam.alarmCallbackOn());
		// Raises the alarm on channel 1 and returns it, so tests can read its time.
		return cam.trigger(1);
	}

	/** Alarms tab, the camera's alarm list, the alarm, its detail, its video button. */
	private static AlarmVideoActivity openAlarmVideo() {
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.tab_alarm).performClick();
		ListView devices = ((PullToRefreshListView) main.findViewById(R.id.lv_device_list)).getRefreshableView();
		Host.waitUntil("the camera's row", () -> devices.getChildCount() > 0);
		// The first row is the only saved camera.
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		AlarmListActivity list = Host.waitFor(AlarmListActivity.class);
		ListView alarms = ((PullToRefreshListView) list.findViewById(R.id.lv_alarm_list)).getRefreshableView();
		Host.waitUntil("the alarm's row", () -> alarms.getChildCount() > 0 && alarms.getAdapter().getCount() > 0);
		alarms.performItemClick(alarms.getChildAt(0), 0, 0);
		AlarmDetailActivity detail = Host.waitFor(AlarmDetailActivity.class);
		detail.findViewById(R.id.btn_video).performClick();
		return Host.waitFor(AlarmVideoActivity.class);
	}

	/** Back to the alarm's detail screen. */
	private static void leave(AlarmVideoActivity video) {
		video.findViewById(R.id.img_back).performClick();
		Host.waitFor(AlarmDetailActivity.class);
	}

	/** Waits for the timebar to hold the recordings of a day (0 today, -1 yesterday…). */
	private static ScalableTimebarView timebar(PlaybackActivity pb, int day) {
		ScalableTimebarView bar = pb.getmScalableTimebarView();
		// The day's recordings are in once the first start is exactly that day's local midnight
		// and the bar is visible.
		Host.waitUntil("the recordings of " + day(day), () -> !starts(bar).isEmpty() && starts(bar).get(0) == midnight(day)
				&& bar.getVisibility() == View.VISIBLE);
		return bar;
	}

	/** Drags into today's first recording, as a finger would, and waits for its first frame. */
	private static CustomSurfaceView play(PlaybackActivity pb) {
		ScalableTimebarView bar = timebar(pb, 0);
		drag(bar, inFirstRecording(bar));
		CustomSurfaceView csv = surface(pb);
		// The first frame has arrived once the surface has an H264 value and a positive playback
		// time.
		Host.waitUntil("the first frame", () -> csv.getH264() != -1 && csv.getiPbTime() > 0);
		return csv;
	}

	/** The middle of the first recording (of its part before now). */
	private static long inFirstRecording(ScalableTimebarView bar) {
		RecordDataExistTimeSegment first = bar.getRecordDataExistTimeClipsList().get(0);
		// The end is capped a minute before now. A recording from 00:00 to 01:40 gives 00:50, but
		// at 00:31 the end becomes 00:30 and the result 00:15.
		return (first.getStartTimeInMillisecond() + Math.min(first.getEndTimeInMillisecond(), Host.now() - 60_000)) / 2;
	}

	/** Moves the timebar under the finger until its middle cursor is at the time, then lifts the finger (one quick swipe). */
	private static void drag(ScalableTimebarView bar, long time) {
		// Width of the bar beyond one screen, in pixels, spread over the time span from its
		// leftmost to its rightmost time.
		int content = bar.getWidth() - DeviceUtil.getScreenResolution(bar.getContext())[0];
		long span = bar.getMostRightTimeInMillisecond() - bar.getMostLeftTimeInMillisecond();
		// The finger moves from 100 to x, which shifts the bar by the time's pixel offset in that
		// span and by the bar's current left. With 10000 pixels for 24 hours, 06:00 and a left of
		// 0, x is -2400.
		int x = 100 + (int) -((time - bar.getMostLeftTimeInMillisecond()) * content / span) - bar.getLeft();
		touch(bar, MotionEvent.ACTION_DOWN, 100, 10);
		// A middle point makes the drag a move rather than a jump.
		touch(bar, MotionEvent.ACTION_MOVE, (100 + x) / 2, 10);
		touch(bar, MotionEvent.ACTION_MOVE, x, 10);
		touch(bar, MotionEvent.ACTION_UP, x, 10);
		Host.pump();
	}

	private static void tapDay(MonthDateView month, int day) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(midnight(day));
		// Cell index from the first of the month, with Sunday as column zero. The 10th of a month
		// that starts on a Wednesday is 9 + 3 = 12.
		int index = c.get(Calendar.DAY_OF_MONTH) - 1;
		c.set(Calendar.DAY_OF_MONTH, 1);
		index += c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// Seven equal columns and eight equal rows, with week rows starting two rows down. Index
		// 12 is the sixth column of the second week, at 3.5 eighths of the height.
		float x = month.getWidth() / 7f * (index % 7 + 0.5f), y = month.getHeight() / 8f * (index / 7 + 2.5f);
		touch(month, MotionEvent.ACTION_DOWN, x, y);
		touch(month, MotionEvent.ACTION_UP, x, y);
		Host.pump();
	}

	private static float seekX(SeekBar seek, int progress) {
		int width = seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight();
		// Aims at the middle of the step so the value lands on progress. With a width of 600, a
		// max of 60, progress 40 and a left padding of 20, x is 425.
		return seek.getPaddingLeft() + width * (progress + 0.5f) / seek.getMax();
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the event is recycled once it is sent.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Takes a snapshot with the screen's button and returns the size of the new picture in the day's folder. */
	private static BitmapFactory.Options snapshot(PlaybackActivity pb) {
		int before = files(".jpg");
		pb.findViewById(R.id.img_cap).performClick();
		Host.waitUntil("a new picture", () -> files(".jpg") > before);
		File newest = null;
		for (File f : Host.pictureFolder().listFiles()) {
			// The latest modification time wins; with >=, a tie goes to the file listed later.
			if (f.getName().endsWith(".jpg") && (newest == null || f.lastModified() >= newest.lastModified())) {
				newest = f;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size is read; no bitmap is decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(newest.getPath(), options);
		return options;
	}

	private static int files(String suffix) {
		// Counts only nonempty files; a missing folder makes listFiles return null, and the count
		// is then 0.
		File[] all = Host.pictureFolder().listFiles((dir, name) -> name.endsWith(suffix) && new File(dir, name).length() > 0);
		return all == null ? 0 : all.length;
	}

	// ---- small readings

	private static CustomSurfaceView surface(PlaybackActivity pb) {
		return ((Playback) pb.findViewById(R.id.playview1)).getSurfaceView();
	}

	/** Whether the frames shown are within the given seconds of the time. */
	private static boolean near(CustomSurfaceView csv, long time, int seconds) {
		long frame = csv.getiPbTime() * 1000 - TimeZone.getDefault().getRawOffset();
		// A playback time of zero counts as no frames, so it is never near.
		return csv.getiPbTime() > 0 && Math.abs(frame - time) <= seconds * 1000L;
	}

	/** Seconds of recording played in the given real time. */
	private static double advance(CustomSurfaceView csv, long millis) {
		long at = csv.getiPbTime();
		Host.run(millis);
		// The difference is in playback seconds, over a real-time run of the given millis.
		return csv.getiPbTime() - at;
	}

	private static List<Long> starts(ScalableTimebarView bar) {
		List<Long> out = new ArrayList<>();
		List<RecordDataExistTimeSegment> list = bar.getRecordDataExistTimeClipsList();
		// A null list gives an empty result.
		for (int i = 0; list != null && i < list.size(); i++) {
			out.add(list.get(i).getStartTimeInMillisecond());
		}
		return out;
	}

	private static long midnight(int day) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Host.now());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Local midnight shifted by whole days; Calendar carries the shift across month and year
		// ends.
		c.add(Calendar.DATE, day);
		return c.getTimeInMillis();
	}

	private static boolean sameMonth(int day1, int day2) {
		// Compares the year-month prefix of the two days.
		return day(day1).substring(0, 7).equals(day(day2).substring(0, 7));
	}

	private static String day(int day) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(midnight(day)));
	}

	private static String time(long ms) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(ms));
	}

	private static String text(Activity activity, int id) {
		return Host.text(activity, id).trim();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
