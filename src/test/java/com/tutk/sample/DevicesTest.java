/*
 * Drives the app end to end under Robolectric, from InitActivity to the device tab, to check the
 * device list, adding a camera by typed or scanned UID, LAN search and deleting a camera. Every
 * test saves its cameras through Host first, launches the app, then waits with Host.waitUntil for
 * the screen it checks, because work runs off the main thread. The helpers rows, list and addImage
 * read only the row views that are laid out, so each check sees what the user would see. The
 * database is read through DatabaseUtil to confirm that additions and deletions were stored.
 */
package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.refersh.PullToRefreshListView;
import com.sweep.capture.CaptureActivity;
import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.dbhelper.DatabaseUtil;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class DevicesTest extends AppTest {
	static final String FOUR_CHANNELS = "AB3DEF7HJK9MNPQ2RST5";
	static final String ONE_CHANNEL = "CD4FGH8JKL2MNP6QRS9T";
	/**
	 * Saved next to FOUR_CHANNELS in the first test and expected to show Offline there; it also
	 * serves as the UID in the other maker's reply.
	 */
	static final String UNKNOWN = "ZZ9ZZZ9ZZZ9ZZZ9ZZZ9Z";

	@Test
	public void savedCamerasConnectAndShowTheirStateInBlockAndListView() {
		Host.saveCamera(FOUR_CHANNELS);
		Host.saveCamera(UNKNOWN);
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		// Same shape as rows() builds: "UID state" and a newline per row, saved order kept.
		String both = FOUR_CHANNELS + " Online\n" + UNKNOWN + " Offline\n";
		Host.waitUntil("the camera online in the block view", () -> rows(main).equals(both));
		// Only block-view rows carry the manager image; list-view rows are told apart by
		// txt_serial instead.
		assertNotNull(list(main).getChildAt(0).findViewById(R.id.img_device_manager));

		main.findViewById(R.id.txt_switch_view).performClick();
		Host.waitUntil("the list view", () -> list(main).getChildCount() == 2 && list(main).getChildAt(0).findViewById(R.id.txt_serial) != null);
		assertEquals(both, rows(main));

		PullToRefreshListView pull = main.findViewById(R.id.pull_device_list);
		TextView hint = pull.findViewById(R.id.pull_to_refresh_header_hint);
		Host.pullDown(pull);
		// Read straight after the pull, before the refresh task has finished, so the header must
		// already say it is refreshing.
		assertEquals("Refreshing...", hint.getText().toString());
		Host.waitUntil("the refresh done", () -> hint.getText().toString().equals("Pull down to refresh"));
		assertEquals(both, rows(main));
	}

	@Test
	public void refreshesEndingAfterTheirViewWasSwitchedAwayLeaveTheAppRunning() {
		Host.saveCamera(FOUR_CHANNELS);
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		String online = FOUR_CHANNELS + " Online\n";
		Host.waitUntil("the camera online in the block view", () -> rows(main).equals(online));
		// each refresh's work waits until the user has switched the view away from it
		List<Runnable> later = new ArrayList<>();
		// Each AsyncTask's runnable is stored here rather than run, so both refreshes stay pending
		// while the view is switched twice.
		ShadowPausedAsyncTask.overrideExecutor(later::add);
		Host.pullDown(main.findViewById(R.id.pull_device_list));
		main.findViewById(R.id.txt_switch_view).performClick();
		Host.waitUntil("the list view", () -> list(main).getChildCount() == 1 && list(main).getChildAt(0).findViewById(R.id.txt_serial) != null);
		Host.pullDown(main.findViewById(R.id.pull_device_list));
		main.findViewById(R.id.txt_switch_view).performClick();
		Host.waitUntil("the block view", () -> list(main).getChildCount() == 1 && list(main).getChildAt(0).findViewById(R.id.img_device_manager) != null);
		// The default executor is put back before the stored tasks run, so any task they start
		// runs normally.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
		// One pending refresh per pull: the first from the block view, the second from the list
		// view.
		assertEquals(2, later.size());
		// Both finish only after their views were switched away; the block view must still end
		// showing the camera online.
		later.forEach(Runnable::run);
		Host.waitUntil("the camera online in the block view again", () -> rows(main).equals(online));
	}

	@Test
	public void addsCameraByUidFromTheEmptyList() {
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.image_add_device).performClick();
		AddDeviceActivity add = Host.waitFor(AddDeviceActivity.class);
		((EditText) add.findViewById(R.id.txt_uuid)).setText(ONE_CHANNEL);
		add.findViewById(R.id.img_done).performClick();
		// The toast is checked right after the click, before MainActivity is back on top.
		assertEquals(main.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
		Host.waitFor(MainActivity.class);
		Host.waitUntil("the new camera online in the list", () -> rows(main).equals(ONE_CHANNEL + " Online\n"));
		assertTrue(new DatabaseUtil(main, 16).existsDevice(ONE_CHANNEL));
	}

	@Test
	public void addByUidAnswersEmptyLongOddAndSavedUids() {
		String longest = "AB3DEF7HJK9MNPQ2RST5ABCD"; // 24 bytes: the most the length check lets through
		Host.saveCamera(longest);
		Host.launch(InitActivity.class);
		Host.waitFor(MainActivity.class).findViewById(R.id.img_add).performClick();
		AddDeviceActivity add = Host.waitFor(AddDeviceActivity.class);
		String[][] answers = {
				{"  ", add.getString(R.string.uuid_empty)},
				{longest + "E", add.getString(R.string.length_wrong)},
				{"AB3DEF7HJK:MNPQ2RST5", add.getString(R.string.input_wrong)},
				{" " + longest + " ", add.getString(R.string.exists_device)}};
		for (String[] answer : answers) {
			((EditText) add.findViewById(R.id.txt_uuid)).setText(answer[0]);
			add.findViewById(R.id.img_done).performClick();
			// The input is the failure message, naming which of the four answers went wrong.
			assertEquals(answer[0], answer[1], ShadowToast.getTextOfLatestToast());
		}
		Host.pump();
		// After all four refusals the add screen stays on top and only the pre-saved camera is
		// stored.
		assertEquals(add, Host.top());
		assertEquals(1, new DatabaseUtil(add, 16).getAllDevice().size());
	}

	@Test
	public void scannedQrCodeFillsTheUid() throws Exception {
		Host.launch(InitActivity.class);
		Host.waitFor(MainActivity.class).findViewById(R.id.img_add).performClick();
		AddDeviceActivity add = Host.waitFor(AddDeviceActivity.class);
		// Granted before the scan tap, so no permission request stands between the tap and
		// CaptureActivity.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
		add.findViewById(R.id.img_sweep).performClick();
		// The QR text holds the UID, a colon and a suffix; only the part before the colon must
		// land in the UID field.
		showQrCode(Host.waitFor(CaptureActivity.class), ONE_CHANNEL + ":IPC-051201-004418");
		Host.waitFor(AddDeviceActivity.class);
		assertEquals(ONE_CHANNEL, ((EditText) add.findViewById(R.id.txt_uuid)).getText().toString());

		add.findViewById(R.id.img_sweep).performClick();
		showQrCode(Host.waitFor(CaptureActivity.class), FOUR_CHANNELS);
		Host.waitFor(AddDeviceActivity.class);
		// A QR code of the bare UID, with no colon part, is answered with this toast instead of
		// filling the field.
		assertEquals(add.getString(R.string.valid_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lanSearchListsCamerasAndAddsOne() {
		Host.saveCamera(FOUR_CHANNELS);
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.img_search).performClick();
		SearchActivity search = Host.waitFor(SearchActivity.class);
		// Three rows, the saved camera among them.
		Host.waitUntil("the three cameras found", () -> list(search, R.id.lv_device_list).getChildCount() == 3);
		// The saved camera's row hides its add image; an unsaved camera's row shows it.
		assertEquals(View.GONE, addImage(search, FOUR_CHANNELS).getVisibility());
		assertEquals(View.VISIBLE, addImage(search, ONE_CHANNEL).getVisibility());

		long tapped = System.nanoTime();
		addImage(search, ONE_CHANNEL).performClick();
		// The click must return in under a second; the row turning to added is then awaited on its
		// own.
		assertTrue("the screen answers the tap at once", System.nanoTime() - tapped < 1_000_000_000L);
		Host.waitUntil("the camera shown as added", () -> addImage(search, ONE_CHANNEL).getVisibility() == View.GONE);
		search.findViewById(R.id.img_back).performClick();
		Host.waitFor(MainActivity.class);
		// The camera added from the search screen follows the saved one in the list and comes
		// online.
		Host.waitUntil("both cameras online in the list", () -> rows(main).equals(FOUR_CHANNELS + " Online\n" + ONE_CHANNEL + " Online\n"));
		assertTrue(new DatabaseUtil(main, 16).existsDevice(ONE_CHANNEL));
	}

	@Test
	public void lanSearchSkipsAnotherMakersReplyAndIsLeftWithoutWaitingForItsBroadcasts() throws Exception {
		Host.launch(InitActivity.class);
		Host.waitFor(MainActivity.class).findViewById(R.id.img_search).performClick();
		SearchActivity search = Host.waitFor(SearchActivity.class);
		// The private recvThread is read by reflection; null is taken as the end of the first
		// search.
		Field receiver = SearchActivity.class.getDeclaredField("recvThread");
		receiver.setAccessible(true);
		Host.waitUntil("the first search over", () -> {
			try {
				return list(search, R.id.lv_device_list).getChildCount() == 3 && receiver.get(search) == null;
			} catch (IllegalAccessException e) {
				// The lambda cannot throw the checked exception, so it fails the test as an
				// AssertionError.
				throw new AssertionError(e);
			}
		});
		// another maker's device answers too: its reply waits on the search's port for the next search
		byte[] reply = new byte[100];
		System.arraycopy(UNKNOWN.getBytes(), 0, reply, 0, UNKNOWN.length());
		// The 100-byte reply holds the UID at bytes 0 to 19 and a 17-byte text at bytes 36 to 52;
		// the rest stays zero.
		System.arraycopy("ABC-123456-778899".getBytes(), 0, reply, 36, 17);
		try (DatagramSocket socket = new DatagramSocket()) {
			// Sent to port 8634 on the loopback address, where the test expects the search to
			// listen.
			socket.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.1"), 8634));
		}
		PullToRefreshListView pull = search.findViewById(R.id.lv_device_list);
		TextView hint = pull.findViewById(R.id.pull_to_refresh_header_hint);
		Host.pullDown(pull);
		Host.waitUntil("the search done", () -> hint.getText().toString().equals("Pull down to refresh"));
		// Still three rows after the next search, so the other maker's reply was not listed.
		Host.waitUntil("the three cameras found again", () -> list(search, R.id.lv_device_list).getChildCount() == 3);

		// the search still broadcasts for some seconds: leaving does not wait for it
		long start = Host.now();
		search.findViewById(R.id.img_back).performClick();
		Host.waitFor(MainActivity.class);
		// Host.now is compared with 2500, the message's 2.5 s.
		assertTrue("left within 2.5 s", Host.now() - start < 2500);
	}

	@Test
	public void deletedCameraLeavesTheListFromItsSettingsAndFromLiveView() {
		Host.saveCamera(FOUR_CHANNELS);
		Host.saveCamera(ONE_CHANNEL);
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		Host.waitUntil("both cameras online", () -> rows(main).equals(FOUR_CHANNELS + " Online\n" + ONE_CHANNEL + " Online\n"));

		// The first row is FOUR_CHANNELS; its manager image opens that camera's
		// DeviceInfoActivity.
		list(main).getChildAt(0).findViewById(R.id.img_device_manager).performClick();
		confirmDelete(Host.waitFor(DeviceInfoActivity.class));
		Host.waitFor(MainActivity.class);
		Host.waitUntil("the camera gone from the list", () -> rows(main).equals(ONE_CHANNEL + " Online\n"));

		// After the delete, the remaining camera is row 0.
		list(main).performItemClick(list(main).getChildAt(0), 0, 0);
		PreviewActivity preview = Host.waitFor(PreviewActivity.class);
		// the other camera's commands still go out: its picture shows
		Host.waitUntil("the camera's picture", () -> preview.getPreviewFragment().previews[0].getSurfaceView().getH264() != -1);
		// Each poll clicks the settings button again while the preview is still on top, until the
		// device info screen is on top.
		Host.waitUntil("the settings of the camera in view", () -> {
			if (Host.top() == preview) {
				preview.findViewById(R.id.img_setting).performClick();
			}
			return Host.top() instanceof DeviceInfoActivity;
		});
		confirmDelete((DeviceInfoActivity) Host.top());
		// After this delete the preview comes back and is left with its back button.
		Host.waitFor(PreviewActivity.class).findViewById(R.id.img_back).performClick();
		Host.waitFor(MainActivity.class);
		Host.waitUntil("the list empty", () -> rows(main).isEmpty());

		// A fresh host and relaunch show whether the empty list was stored: the add-device layout
		// appears only then.
		Host.shutdown();
		Host.begin();
		Host.launch(InitActivity.class);
		MainActivity again = Host.waitFor(MainActivity.class);
		assertTrue(again.findViewById(R.id.layout_add_device).isShown());
	}

	/** The device tab's rows, "name state" a line. */
	private static String rows(Activity main) {
		// Only child views are read, so rows not laid out are skipped. Two rows give, e.g., "X
		// Online\nY Offline\n".
		ListView list = list(main, R.id.pull_device_list);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			out.append(((TextView) row.findViewById(R.id.txt_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.txt_status)).getText()).append('\n');
		}
		return out.toString();
	}

	private static ListView list(Activity main) {
		return list(main, R.id.pull_device_list);
	}

	private static ListView list(Activity activity, int id) {
		// The pull-to-refresh wrapper is unwrapped to the ListView that holds the rows.
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** The add image of the search row that shows this UID. */
	private static View addImage(SearchActivity search, String uid) {
		ListView list = list(search, R.id.lv_device_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows are matched on the exact text of tv_device_name.
			if (((TextView) list.getChildAt(i).findViewById(R.id.tv_device_name)).getText().toString().equals(uid)) {
				return list.getChildAt(i).findViewById(R.id.img_add_device);
			}
		}
		// No laid-out row shows the UID, so the test fails here instead of returning null.
		throw new AssertionError(uid + " not listed");
	}

	private static void confirmDelete(DeviceInfoActivity info) {
		info.findViewById(R.id.layout_delete_device).performClick();
		// The latest alert dialog is taken as the delete question; its positive button confirms
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Hands the scanner's preview callback one NV21 frame that shows a QR code of the text. */
	private static void showQrCode(CaptureActivity scan, String text) throws Exception {
		// The private camera field is read so the frame fits the scanner's preview size.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scan);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 is a full-size luma plane followed by chroma at half the size, e.g. 640 x 480 gives
		// 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the frame is grey scale; the luma bytes are overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// A set module becomes black luma 0, the rest white luma 255.
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		// The frame goes straight to the scanner's preview callback, as if the camera had
		// delivered it.
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
