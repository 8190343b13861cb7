/*
 * Walks the Wi-Fi wizard that the mine tab opens. Its steps are fragments in one container, in the
 * order serial, Wi-Fi, setting, connect, moved by the next and back views. The Wi-Fi step asks for
 * location permission. answerLocation finds that request among the intents Robolectric records and
 * hands back a granted or denied result. Networks come from the shadow WifiManager's scan results,
 * which each test sets before opening the wizard.
 */
package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.fragment.ConnectFragment;
import com.tutk.fragment.SerialFragment;
import com.tutk.fragment.SettingFragment;
import com.tutk.fragment.WifiFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Wi-Fi wizard (J8, J27), from the mine tab's Wi-Fi setting row. */
public class WizardTest extends AppTest {
	/**
	 * The extra that carries the requested permission names on Android's permission-request
	 * intent; answerLocation finds the request by it and sends the names back under the same key.
	 */
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

	@Test
	public void walksThroughTheStepsToTheEnd() {
		// Set before the wizard opens, so the Wi-Fi step's scan finds these two networks.
		shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE))
				.setScanResults(Arrays.asList(network("Home"), network("Garden")));
		SweepSerialActivity wizard = openWizard();
		assertTrue(step(wizard) instanceof SerialFragment);
		next(wizard);
		assertTrue(step(wizard) instanceof WifiFragment);
		// Granting location is what lets the Wi-Fi step scan; the spinner fills afterwards, hence
		// the wait.
		answerLocation(wizard, true);
		Spinner networks = wizard.findViewById(R.id.spinner_wifi);
		Host.waitUntil("the networks", () -> networks.getCount() == 2);
		// Networks are listed in scan order and the first is selected.
		assertEquals("Home", networks.getSelectedItem());
		assertEquals("Garden", networks.getItemAtPosition(1));

		next(wizard);
		assertTrue(step(wizard) instanceof SettingFragment);
		next(wizard);
		assertTrue(step(wizard) instanceof ConnectFragment);
		// On the last step the next view's text changes to finish.
		assertEquals(wizard.getString(R.string.finish), ((TextView) wizard.findViewById(R.id.txt_next_step)).getText().toString());
		wizard.findViewById(R.id.countdownProgress).performClick();
		// Any toast counts as the countdown having ended.
		Host.waitUntil("the countdown's end", () -> ShadowToast.getTextOfLatestToast() != null);
		next(wizard);
		Host.waitFor(MainActivity.class);
	}

	@Test
	public void withoutLocationNoNetworkIsListed() {
		SweepSerialActivity wizard = openWizard();
		next(wizard);
		// Denied location gives the no_permission toast and leaves the spinner empty.
		answerLocation(wizard, false);
		assertEquals(wizard.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((Spinner) wizard.findViewById(R.id.spinner_wifi)).getCount());
	}

	@Test
	public void stepLeftWhileItsScanRunsStaysLeft() {
		// a slow scan: it holds until the step has been left
		CountDownLatch stepLeft = new CountDownLatch(1);
		// The thread that runs the scan, recorded so the test can wait for it and later for its
		// end.
		AtomicReference<Thread> scan = new AtomicReference<>();
		// The list's isEmpty blocks only when called off the main looper, so the background scan
		// waits until the step is left while the UI thread keeps running.
		List<ScanResult> networks = new ArrayList<ScanResult>(Arrays.asList(network("Home"))) {
			@Override
			public boolean isEmpty() {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					scan.set(Thread.currentThread());
					try {
						stepLeft.await();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return super.isEmpty();
			}
		};
		shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);
		SweepSerialActivity wizard = openWizard();
		next(wizard);
		answerLocation(wizard, true);
		// Releases the scan in finally: if the wait or the back tap fails, the scan thread would
		// otherwise block on the latch forever.
		try {
			Host.waitUntil("the scan running", () -> scan.get() != null);
			wizard.findViewById(R.id.img_back).performClick();
			Host.pump();
		} finally {
			stepLeft.countDown();
		}
		// After the scan thread ends, a pump runs whatever it posted to the main looper; the
		// wizard must still show the serial step.
		Host.waitUntil("the scan's end", () -> !scan.get().isAlive());
		Host.pump();
		assertTrue(step(wizard) instanceof SerialFragment);
	}

	@Test
	public void backWalksTheStepsBackToTheMineTab() {
		SweepSerialActivity wizard = openWizard();
		next(wizard);
		next(wizard);
		next(wizard);
		// From the connect step, each back moves one step earlier and restores the next_step text
		// that the last step replaced with finish.
		for (Class<?> step : Arrays.asList(SettingFragment.class, WifiFragment.class, SerialFragment.class)) {
			wizard.findViewById(R.id.img_back).performClick();
			Host.pump();
			assertTrue(step.isInstance(step(wizard)));
			assertEquals(wizard.getString(R.string.next_step), ((TextView) wizard.findViewById(R.id.txt_next_step)).getText().toString());
		}
		// Back on the first step leaves the wizard for the main screen.
		wizard.findViewById(R.id.img_back).performClick();
		Host.waitFor(MainActivity.class);
	}

	private static SweepSerialActivity openWizard() {
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.tab_mine).performClick();
		// Pumped so that the mine tab's content exists before its Wi-Fi row is tapped.
		Host.pump();
		main.findViewById(R.id.layout_wifi_setting).performClick();
		return Host.waitFor(SweepSerialActivity.class);
	}

	private static void next(Activity wizard) {
		wizard.findViewById(R.id.txt_next_step).performClick();
		Host.pump();
	}

	/**
	 * The fragment now in the wizard's step container, which the tests check by type.
	 */
	private static Fragment step(Activity wizard) {
		return wizard.getFragmentManager().findFragmentById(R.id.layout_wifi_setting);
	}

	/**
	 * Only the SSID is set; the spinner lists networks by SSID.
	 */
	private static ScanResult network(String ssid) {
		ScanResult network = new ScanResult();
		network.SSID = ssid;
		return network;
	}

	/** The user's answer in the system's permission dialog, handed back to the screen that asked as Android does. */
	private static void answerLocation(Activity activity, boolean allow) {
		Intent request = null;
		// Drains every recorded started intent and keeps the last one that carries the names
		// extra, so earlier intents cannot be mistaken for the request.
		for (Intent started; (started = shadowOf(Host.app()).getNextStartedActivity()) != null;) {
			if (started.hasExtra(NAMES)) {
				request = started;
			}
		}
		assertNotNull(request);
		String[] names = request.getStringArrayExtra(NAMES);
		int[] results = new int[names.length];
		// Every requested permission gets the same answer, one result per name.
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) {
			// Only a grant is also recorded on the shadow application, so later permission checks
			// see it; a denial leaves permissions untouched.
			shadowOf(Host.app()).grantPermissions(names);
		}
		// The result code is RESULT_OK even for a denial, because the denial is carried in the
		// results array.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		Host.pump();
	}
}
