/*
 * Drives a camera's settings screen end to end and checks each change in three places: the screen,
 * the app's DeviceItem (Host.camera) and the simulated camera held in the camera field. Every test
 * starts from openSettings, which saves the camera, launches the app and taps the block's manager
 * icon. Tests then move between the settings screen and each row's screen with open and back.
 * toastOf and tryName read the toast that a single tap produces.
 */
package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.model.DeviceItem;
import com.tutk.model.Timezone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import sim.SimCamera;
import sim.SimCameras;

/** A camera's settings (J9-J15), opened from the block list's manager icon, with each screen they open. */
public class SettingsTest extends AppTest {
	/**
	 * This camera has four channels, so openSettings waits for a channel count of 4 and the
	 * information test expects "4".
	 */
	private static final String CAMERA = DevicesTest.FOUR_CHANNELS;

	/**
	 * The simulated side of CAMERA; tests read its state (push, zone, key) to prove that the app's
	 * command reached it.
	 */
	private SimCamera camera;

	@Before
	public void switchOn() {
		// Looked up before each test so the field matches the camera that openSettings saves under
		// the same UID.
		camera = SimCameras.get(CAMERA);
	}

	@Test
	public void renamesTheCameraOnlyWithAValidName() {
		// Each rejected name must leave the edit screen on top (checked below), so all three
		// invalid tries run on the same screen instance.
		EditNameActivity edit = open(openSettings(), R.id.layout_modify_name, EditNameActivity.class);
		// A name of only spaces is treated as empty, so the blank check comes before the length
		// and character checks.
		assertEquals(edit.getString(R.string.name_is_null), tryName(edit, "   "));
		// This 25-character name is rejected for length alone: it contains no character that the
		// next case would reject.
		assertEquals(edit.getString(R.string.length_wrong), tryName(edit, "Camera at the garden gate"));
		assertEquals(edit.getString(R.string.input_wrong), tryName(edit, "Gate#2"));
		assertSame(edit, Host.top());

		// An accepted name leaves the edit screen and is stored trimmed; the three assertions
		// below check the screen, the DeviceItem and the database.
		tryName(edit, " Garden gate ");
		DeviceInfoActivity settings = Host.waitFor(DeviceInfoActivity.class);
		assertEquals("Garden gate", Host.text(settings, R.id.txt_device_name));
		assertEquals("Garden gate", Host.camera(CAMERA).getName());
		assertEquals("Garden gate", new DatabaseUtil(Host.app(), 16).getDeviceNameByUuid(CAMERA));
	}

	@Test
	public void showsTheCamerasInformation() {
		InformationActivity info = open(openSettings(), R.id.layout_device_info, InformationActivity.class);
		assertEquals("NVR", Host.text(info, R.id.txt_device_type));
		// The version text is trimmed before comparing, so padding around it is allowed.
		assertEquals("V2.3.14", Host.text(info, R.id.txt_version).trim());
		assertEquals("4", Host.text(info, R.id.txt_ch_count));
		assertEquals("1", Host.text(info, R.id.txt_ai_count));
		assertEquals("1", Host.text(info, R.id.txt_ao_count));
		assertEquals("1", Host.text(info, R.id.txt_disk_count));
		// Only the first three MAC bytes are fixed; the last three may be any upper-case hex pair.
		assertTrue(Host.text(info, R.id.txt_mac).trim().matches("00:1A:2B(:[0-9A-F]{2}){3}"));
	}

	@Test
	public void switchesMotionAlarmPushOffAndOn() {
		DeviceInfoActivity settings = openSettings();
		// A newly added camera gets push and alarm callback switched on, so the loop below first
		// turns them off and then back on.
		Host.waitUntil("the push a new camera gets", () -> camera.pushOn() && camera.alarmCallbackOn());
		// Pass false: the icon shows open, the tap turns push off, the icon becomes close and the
		// settings status reads alarm_close; pass true does the reverse. The screen is reopened on
		// each pass.
		for (boolean on : new boolean[] { false, true }) {
			MotionWarnActivity motion = open(settings, R.id.layout_device_status, MotionWarnActivity.class);
			View icon = motion.findViewById(R.id.img_change_status);
			assertTrue(Host.shows(icon, on ? R.mipmap.close : R.mipmap.open));
			icon.performClick();
			Host.waitUntil("the camera's push " + on, () -> camera.pushOn() == on && camera.alarmCallbackOn() == on);
			Host.waitUntil("the icon " + on, () -> Host.shows(icon, on ? R.mipmap.open : R.mipmap.close));
			// The settings screen's status row must reflect the state that was just set on the
			// camera.
			settings = back(motion);
			assertEquals(settings.getString(on ? R.string.alarm_open : R.string.alarm_close), Host.text(settings, R.id.txt_status));
		}
		// the closed screens no longer get the camera's broadcasts
		for (ShadowApplication.Wrapper receiver : shadowOf(Host.app()).getRegisteredReceivers()) {
			assertFalse(receiver.getBroadcastReceiver() instanceof MotionWarnActivity.MotionReceiver);
		}
	}

	@Test
	public void setsTheTimeZone() {
		DeviceInfoActivity settings = openSettings();
		// Waits until the app holds the camera's zone, so the list's checked row is the camera's
		// zone.
		Host.waitUntil("the camera's zone", () -> Host.camera(CAMERA).getTimezone() == camera.timeZone());
		TimezoneActivity zones = open(settings, R.id.layout_timezone, TimezoneActivity.class);
		ListView list = zones.findViewById(R.id.lv_timezone);
		// Row = zone + 11, so rows 0..23 cover zones -11..12; chosen is five rows on, wrapping at
		// 24. Example: zone 8 gives current 19 and chosen (19+5)%24 = 0, which sets zone -11.
		int current = camera.timeZone() + 11, chosen = (current + 5) % 24;
		assertTrue(((Timezone) list.getItemAtPosition(current)).isCheck());

		// A null view is enough because the list's click handler is driven by position and id
		// alone.
		list.performItemClick(null, chosen, chosen);
		Host.waitUntil("the camera's new zone", () -> camera.timeZone() == chosen - 11);
		// Choosing a row clears the check on the previously current row.
		assertFalse(((Timezone) list.getItemAtPosition(current)).isCheck());
		String name = ((Timezone) list.getItemAtPosition(chosen)).getTimezone();
		// After going back, the settings row shows the chosen row's name.
		assertEquals(name, Host.text(back(zones), R.id.txt_timezone));
	}

	@Test
	public void setsTheEncryptionKeyButNotAnEmptyOne() {
		EncryptionActivity encryption = open(openSettings(), R.id.layout_encrypt, EncryptionActivity.class);
		TextView key = encryption.findViewById(R.id.txt_encryption);
		key.setText("  ");
		encryption.findViewById(R.id.img_done).performClick();
		// A blank key gives no navigation to wait for, so the looper is pumped once and the screen
		// must still be on top.
		Host.pump();
		assertSame(encryption, Host.top());

		key.setText("k3y-0f-the-gate");
		encryption.findViewById(R.id.img_done).performClick();
		Host.waitFor(DeviceInfoActivity.class);
		// The key must reach the simulated camera, not just be saved in the app.
		Host.waitUntil("the camera's key", () -> camera.verification().equals("k3y-0f-the-gate"));
	}

	@Test
	public void showsTheStorageStatus() {
		DeviceInfoActivity settings = openSettings();
		// The storage screen is opened only after the app has received a capacity above zero from
		// the camera.
		Host.waitUntil("the camera's storage", () -> Host.camera(CAMERA).getTotalCapacity() > 0);
		StorageActivity storage = open(settings, R.id.layout_storage, StorageActivity.class);
		assertEquals(storage.getString(R.string.recording), Host.text(storage, R.id.txt_storage_status));
		// Capacities are shown in megabytes with one decimal place, as the camera reported them.
		assertEquals("1907729.0 M", Host.text(storage, R.id.txt_total));
		assertEquals("1205310.0 M", Host.text(storage, R.id.txt_remain));
		assertEquals(storage.getString(R.string.recording), Host.text(back(storage), R.id.txt_storage));
	}

	@Test
	public void anOfflineCameraIsLeftAsItIs() {
		DeviceInfoActivity settings = openSettings();
		DeviceItem item = Host.camera(CAMERA);
		// Records the zone text, the key and the offline tip while the camera is still online, to
		// compare with after each refused change.
		String zone = Host.text(settings, R.id.txt_timezone), key = item.getVerification(), tip = settings.getString(R.string.device_offline_tip);
		camera.setOnline(false);
		// A negative AV index on the DeviceItem shows that the app has noticed the camera going
		// offline.
		Host.waitUntil("the camera offline", () -> item.getAvIndex() < 0);

		MotionWarnActivity motion = open(settings, R.id.layout_device_status, MotionWarnActivity.class);
		assertEquals(tip, toastOf(motion.findViewById(R.id.img_change_status)));
		TimezoneActivity zones = open(back(motion), R.id.layout_timezone, TimezoneActivity.class);
		// A direct item click is used here instead of toastOf, so the toast state is reset by
		// hand.
		ShadowToast.reset();
		((ListView) zones.findViewById(R.id.lv_timezone)).performItemClick(null, 0, 0);
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		settings = back(zones);
		// The refused zone change leaves the settings row's zone text unchanged.
		assertEquals(zone, Host.text(settings, R.id.txt_timezone));
		EncryptionActivity encryption = open(settings, R.id.layout_encrypt, EncryptionActivity.class);
		((TextView) encryption.findViewById(R.id.txt_encryption)).setText("another key");
		assertEquals(tip, toastOf(encryption.findViewById(R.id.img_done)));
		// The refused key leaves the app's stored verification unchanged.
		assertEquals(key, item.getVerification());
	}

	/**
	 * Saves the camera before launch so the main screen lists it, then waits until its channel
	 * count is 4. That shows the camera has answered command 0 before the manager icon is used.
	 */
	private static DeviceInfoActivity openSettings() {
		Host.saveCamera(CAMERA);
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		Host.waitUntil("the camera's answer to command 0", () -> Host.camera(CAMERA).getChannelCount() == 4);
		Host.waitUntil("the manager icon", () -> main.findViewById(R.id.img_device_manager) != null
				&& main.findViewById(R.id.img_device_manager).isShown());
		main.findViewById(R.id.img_device_manager).performClick();
		return Host.waitFor(DeviceInfoActivity.class);
	}

	/**
	 * Taps the row with id row on the from screen and waits until an instance of screen is on top.
	 */
	private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
		from.findViewById(row).performClick();
		return Host.waitFor(screen);
	}

	/**
	 * Every row screen returns through its img_back view to the settings screen.
	 */
	private static DeviceInfoActivity back(Activity from) {
		from.findViewById(R.id.img_back).performClick();
		return Host.waitFor(DeviceInfoActivity.class);
	}

	/** Types the name and taps done; returns the toast it gives. */
	private static String tryName(EditNameActivity edit, String name) {
		((TextView) edit.findViewById(R.id.txt_device_name)).setText(name);
		// The name is typed straight into the view before done is tapped, so the toast comes from
		// the screen's own validation.
		return toastOf(edit.findViewById(R.id.img_done));
	}

	/**
	 * Resets the recorded toasts before the click, so the text read back comes only from this
	 * click.
	 */
	private static String toastOf(View view) {
		ShadowToast.reset();
		view.performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
