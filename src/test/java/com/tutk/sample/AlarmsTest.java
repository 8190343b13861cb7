/*
 * Drives the app's alarm features end to end against the simulated cameras, through Host. Each
 * test saves cameras, launches the app, waits until each camera has answered its connect commands,
 * then taps through the alarms tab, the alarm list and the alarm detail. It checks unread counts,
 * notifications, rows, pictures and toasts. Whether the app is in the background is faked through
 * ActivityManager's process list. Push messages go straight to the receivers the manifest
 * declares. The helpers at the end find views by id and wait through Host.waitUntil.
 */
package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.refersh.PullToRefreshListView;
import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.fragment.AlarmDeviceFragment;
import com.tutk.model.AlarmItem;
import com.tutk.model.DeviceItem;
import com.tutk.sample.alarm.AlarmDetailActivity;
import com.tutk.sample.alarm.AlarmListActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sim.Alarm;
import sim.SimCamera;
import sim.SimCameras;

public class AlarmsTest extends AppTest {
	static final String FOUR = "AB3DEF7HJK9MNPQ2RST5";
	static final String ONE = "CD4FGH8JKL2MNP6QRS9T";
	static final String ABNORMAL = "EF5GHJ9KLM3NPQ7RST2U";
	static final long HOUR = 3_600_000L;

	@Test
	public void cameraAlarmIsSavedCountedAndNotifiedInTheBackground() throws Exception {
		MainActivity main = start(FOUR);
		SimCamera camera = SimCameras.get(FOUR);
		// The app switches both on at connect; waitConnected in start has already waited for those
		// commands.
		assertTrue(camera.pushOn() && camera.alarmCallbackOn());
		// unread reads the alarms tab's rows, so the tab has to be shown and laid out.
		main.findViewById(R.id.tab_alarm).performClick();
		camera.trigger(2);
		Host.waitUntil("the unread count", () -> "1".equals(unread(main, FOUR)));
		// While the app is in the foreground, an alarm only raises the count.
		assertTrue(notifications().isEmpty());

		// With the process cached, the next alarm also posts a notification.
		background(true);
		camera.trigger(3);
		Host.waitUntil("a notification", () -> notifications().size() == 1);
		assertEquals("2", unread(main, FOUR));
		background(false);
		// Sending the content intent starts the list activity, which Host opens on its next pump.
		notifications().get(0).contentIntent.send();
		AlarmListActivity list = Host.waitFor(AlarmListActivity.class);
		waitRows(list, camera.alarms().size());
		// Rows are newest first, and the first row's number equals the camera's alarm count.
		assertEquals(camera.alarms().size(), item(list, 0).getSno());
	}

	@Test
	public void alarmLogInMoreThanOneSliceIsSavedAndCounted() throws Exception {
		MainActivity main = start(ONE);
		main.findViewById(R.id.tab_alarm).performClick();
		SimCameras.get(ONE).sendLog(31);
		// All 31 alarms of the log are counted, across its slices.
		Host.waitUntil("the unread count", () -> "31".equals(unread(main, ONE)));
	}

	@Test
	public void pushIsSavedOnceAndItsNotificationOpensTheAlarm() throws Exception {
		Alarm alarm = SimCameras.get(ONE).trigger(1);
		MainActivity main = start(ONE);
		main.findViewById(R.id.tab_alarm).performClick();
		background(true);
		push(ONE, alarm.index, alarm.ch, time(alarm.timeMs));
		push(ONE, alarm.index, alarm.ch, time(alarm.timeMs));
		push(ABNORMAL, 99, 1, time(alarm.timeMs));
		// Both counts are 1: the alarm pushed twice is saved once, and the push for a camera the
		// app doesn't hold adds nothing.
		assertEquals("1", unread(main, ONE));
		assertEquals(1, notifications().size());

		background(false);
		notifications().get(0).contentIntent.send();
		AlarmDetailActivity detail = Host.waitFor(AlarmDetailActivity.class);
		assertEquals(time(alarm.timeMs), Host.text(detail, R.id.txt_time));
		// The device text is the UID followed by the channel as two digits.
		assertEquals(ONE + "-01", Host.text(detail, R.id.txt_device));
	}

	@Test
	public void alarmListShowsCloudThenLocalReloadsPagesMarksAndDeletes() throws Exception {
		SimCamera camera = SimCameras.get(ONE);
		for (int i = 0; i < 21; i++) {
			camera.trigger(1);
		}
		// n is read after the triggers, so it counts every alarm the camera holds, at least the 21
		// made here.
		int n = camera.alarms().size();
		MainActivity main = start(ONE, FOUR);
		// an unread alarm of the other camera (row id 1), and an older alarm that only the phone holds
		push(FOUR, 1, 1, time(Host.now() - 2 * HOUR));
		push(ONE, 0, 1, time(Host.now() - HOUR));
		AlarmListActivity list = openAlarms(main, ONE);
		// The list loads a first page of 20 rows.
		waitRows(list, 20);
		assertEquals(n, item(list, 0).getSno());

		camera.trigger(1);
		Host.pullDown(list.findViewById(R.id.lv_alarm_list));
		// A pull-down reloads only the first page: still 20 rows, now headed by the new alarm n +
		// 1.
		Host.waitUntil("the reload", () -> rows(list).getCount() == 20 && item(list, 0).getSno() == n + 1);
		scrollToEnd(list);
		// Scrolling to the end loads the rest: n + 1 camera alarms plus the phone-only one, so n +
		// 2 rows.
		waitRows(list, n + 2);
		// The camera's oldest alarm, number 1, comes before the phone-only alarm pushed with index
		// 0.
		assertEquals(1, item(list, n).getSno());
		assertEquals(0, item(list, n + 1).getSno());

		// a tap marks the tapped alarm read and opens it
		rows(list).performItemClick(null, n, n);
		back(Host.waitFor(AlarmDetailActivity.class));
		Host.waitFor(AlarmListActivity.class);

		// Choose mode: a tap now checks a row instead of opening it.
		list.findViewById(R.id.txt_choose).performClick();
		rows(list).performItemClick(null, n + 1, n + 1);
		assertTrue(item(list, n + 1).isChecked());
		list.findViewById(R.id.btn_mark_all).performClick();
		// Marking everything read keeps every row.
		assertEquals(n + 2, rows(list).getCount());
		list.findViewById(R.id.btn_delete_all).performClick();
		// Deleting takes away only the checked row, the phone-only alarm.
		assertEquals(n + 1, rows(list).getCount());
		list.findViewById(R.id.txt_choose).performClick();
		back(list);
		Host.waitFor(MainActivity.class);
		// Work on ONE's alarms leaves FOUR's unread alarm alone.
		assertEquals("1", unread(main, FOUR));

		AlarmListActivity again = openAlarms(main, ONE);
		waitRows(again, 20);
		scrollToEnd(again);
		// Reopened, the list holds n + 1 rows, so the deleted alarm does not come back from the
		// camera.
		waitRows(again, n + 1);
	}

	@Test
	public void alarmPictureIsAskedFromTheCameraOnceThenKept() throws Exception {
		SimCameras.get(ONE).trigger(1);
		SimCameras.get(ONE).trigger(1);
		AlarmListActivity list = openAlarms(start(ONE), ONE);
		Host.waitUntil("the alarms", () -> rows(list).getCount() > 1);
		AlarmDetailActivity detail = openDetail(list, 0);
		// The first time it opens, the detail waits for the picture from the camera.
		Host.waitUntil("the picture", () -> shows(detail.findViewById(R.id.img_pic)));
		back(detail);
		Host.waitFor(AlarmListActivity.class);
		// Back in the list, the row's thumbnail shows the same picture.
		Host.waitUntil("the thumbnail", () -> shows(rows(list).getChildAt(0).findViewById(R.id.img_alarm_pic)));

		int dialogs = ShadowDialog.getShownDialogs().size();
		AlarmDetailActivity again = openDetail(list, 0);
		// The second time, the picture is there at once, with no wait, and no new dialog is shown.
		assertTrue(shows(again.findViewById(R.id.img_pic)));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void alarmDetailTellsNoDiskAbnormalDiskAndOfflineCamera() throws Exception {
		SimCameras.get(ABNORMAL).trigger(1);
		SimCameras.get(FOUR).trigger(1);
		MainActivity main = start(ABNORMAL, FOUR);
		// an alarm without a number on the camera, older than the camera's own
		push(ABNORMAL, 0, 1, time(Host.now() - HOUR));
		AlarmListActivity list = openAlarms(main, ABNORMAL);
		Host.waitUntil("the alarms", () -> rows(list).getCount() > 1);
		// The pushed alarm is older, so it is the last row, and its detail tells that there is no
		// disk.
		assertEquals(main.getString(R.string.no_disk), detailToast(list, rows(list).getCount() - 1));
		// The camera's own alarm heads the list and reports an abnormal disk.
		assertEquals(main.getString(R.string.disk_abnormal), detailToast(list, 0));
		back(list);
		Host.waitFor(MainActivity.class);

		SimCameras.get(FOUR).setOnline(false);
		// The app must see the camera as offline before the list is opened.
		Host.waitUntil("the camera offline", () -> !Host.camera(FOUR).isOnline());
		AlarmListActivity other = openAlarms(main, FOUR);
		Host.waitUntil("the alarms", () -> rows(other).getCount() > 0);
		assertEquals(main.getString(R.string.device_offline_tip), detailToast(other, 0));
	}

	@Test
	public void alarmOpenedFromItsNotificationBeforeTheAppStartedTellsNoDisk() throws Exception {
		Host.saveCamera(ONE);
		background(true);
		// Only the camera is saved and the app isn't launched, so the notification is the app's
		// first screen.
		push(ONE, 5, 1, time(Host.now()));
		background(false);
		notifications().get(0).contentIntent.send();
		AlarmDetailActivity detail = Host.waitFor(AlarmDetailActivity.class);
		// Without a loaded device the name part is empty, and only the channel suffix shows.
		assertEquals("-01", Host.text(detail, R.id.txt_device));
		assertEquals(detail.getString(R.string.no_disk), ShadowToast.getTextOfLatestToast());
		// Resetting toasts proves that the video button shows the no-disk toast again.
		ShadowToast.reset();
		detail.findViewById(R.id.btn_video).performClick();
		assertEquals(detail.getString(R.string.no_disk), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void camerasAddedLaterAreAllListedByScrollingTheAlarmsTab() {
		for (int i = 1; i <= 9; i++) {
			// Nine UIDs of the form ZZ1… to ZZ9…, saved before the app starts.
			Host.saveCamera("ZZ" + i + "ABCDEFGHJKLMNPQRS");
		}
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.tab_alarm).performClick();
		ListView devices = alarmDevices(main);
		Host.waitUntil("nine cameras", () -> devices.getCount() == 9);
		for (String uid : new String[] {ONE, FOUR}) {
			main.findViewById(R.id.img_add).performClick();
			AddDeviceActivity add = Host.waitFor(AddDeviceActivity.class);
			((EditText) add.findViewById(R.id.txt_uuid)).setText(uid);
			add.findViewById(R.id.img_done).performClick();
			Host.waitFor(MainActivity.class);
		}
		// Scrolls to the last row, then waits for all eleven; ONE, added first, follows the nine
		// saved cameras.
		devices.setSelection(devices.getCount() - 1);
		Host.pump();
		Host.waitUntil("eleven cameras", () -> devices.getCount() == 11);
		assertEquals(ONE, ((DeviceItem) devices.getItemAtPosition(9)).getUuid());
	}

	/** Opens the alarm at this position and returns the toast its detail shows. */
	private static String detailToast(AlarmListActivity list, int position) {
		back(openDetail(list, position));
		// The toast is read before waiting for the list, so it is the one the detail left.
		String toast = ShadowToast.getTextOfLatestToast();
		Host.waitFor(AlarmListActivity.class);
		return toast;
	}

	/** Saves the cameras, starts the app and waits until each has answered the commands sent at connect. */
	private static MainActivity start(String... uids) {
		for (String uid : uids) {
			Host.saveCamera(uid);
		}
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		for (String uid : uids) {
			Host.waitConnected(uid);
		}
		return main;
	}

	/** What ActivityManager reports when the user leaves the app (true) or comes back to it. */
	private static void background(boolean on) {
		// A single process entry for the app; only its importance changes.
		RunningAppProcessInfo process = new RunningAppProcessInfo(Host.app().getPackageName(), android.os.Process.myPid(), null);
		// CACHED makes the app count as in the background, and FOREGROUND as in the foreground.
		process.importance = on ? RunningAppProcessInfo.IMPORTANCE_CACHED : RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** A custom message as the push service sends it to the app. */
	private static void push(String uid, int index, int ch, String time) throws Exception {
		// The extra carries the JSON keys index, ch, uid and time; the message text is "alarm".
		String extra = new JSONObject().put("index", index).put("ch", ch).put("uid", uid).put("time", time).toString();
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(Host.app().getPackageName())
				.setPackage(Host.app().getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, "alarm").putExtra(JPushInterface.EXTRA_EXTRA, extra);
		// Android hands it to a new instance of each receiver the manifest declares for it
		for (ResolveInfo receiver : Host.app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(Host.app(), intent);
		}
		// Pumping runs what the receivers posted, so counts and notifications are in place when
		// push returns.
		Host.pump();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String time(long millis) {
		// Formatted in the default time zone, the same text the detail screen shows (see the
		// txt_time check).
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/** The alarms tab's unread count in the camera's row. */
	private static String unread(MainActivity main, String uid) {
		ListView devices = alarmDevices(main);
		// Rows read before layout could show old data.
		Host.waitUntil("the alarms tab laid out", () -> !devices.isLayoutRequested());
		for (int i = 0; i < devices.getChildCount(); i++) {
			View row = devices.getChildAt(i);
			// A row is matched by its name text, which is the UID.
			if (((TextView) row.findViewById(R.id.txt_name)).getText().toString().equals(uid)) {
				return ((TextView) row.findViewById(R.id.txt_no_read)).getText().toString();
			}
		}
		// When there is no matching row, null makes the waiting checks keep trying.
		return null;
	}

	private static ListView alarmDevices(MainActivity main) {
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof AlarmDeviceFragment) {
				// The alarms tab's list lives in its fragment's view, not in the activity's
				// layout.
				return ((PullToRefreshListView) fragment.getView().findViewById(R.id.lv_device_list)).getRefreshableView();
			}
		}
		throw new AssertionError("no alarms tab");
	}

	private static AlarmListActivity openAlarms(MainActivity main, String uid) {
		main.findViewById(R.id.tab_alarm).performClick();
		// The pump lets the tab's fragment and list appear before they are looked up.
		Host.pump();
		ListView devices = alarmDevices(main);
		for (int i = 0; i < devices.getCount(); i++) {
			if (((DeviceItem) devices.getItemAtPosition(i)).getUuid().equals(uid)) {
				// Child i stands for position i only while the list is scrolled to its top.
				devices.performItemClick(devices.getChildAt(i), i, i);
			}
		}
		return Host.waitFor(AlarmListActivity.class);
	}

	private static AlarmDetailActivity openDetail(AlarmListActivity list, int position) {
		// Position and id are passed as the same number, and no row view is given.
		rows(list).performItemClick(null, position, position);
		return Host.waitFor(AlarmDetailActivity.class);
	}

	private static void back(Activity activity) {
		activity.findViewById(R.id.img_back).performClick();
		Host.pump();
	}

	private static ListView rows(AlarmListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.lv_alarm_list)).getRefreshableView();
	}

	private static AlarmItem item(AlarmListActivity list, int position) {
		return (AlarmItem) rows(list).getItemAtPosition(position);
	}

	private static void waitRows(AlarmListActivity list, int count) {
		Host.waitUntil(count + " alarms", () -> rows(list).getCount() == count);
	}

	private static boolean shows(View image) {
		Drawable drawable = ((ImageView) image).getDrawable();
		// An image counts as shown only when it holds a bitmap drawable with a bitmap.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
	}

	/** Scrolls the alarm list to its last row. */
	private static void scrollToEnd(AlarmListActivity list) {
		rows(list).setSelection(rows(list).getCount() - 1);
		// The pump lets the list react to the scroll and load its next page.
		Host.pump();
	}
}
