/*
 * Checks the mine tab: capture-sound and vibration switches that must survive a restart, the about
 * screen, and the exit popup. openMine starts the app and selects the tab; exitPopup reads the
 * popup from the private field of the MineFragment that is shown. The exit test turns System.exit
 * into a SecurityException and puts the old security manager back afterwards.
 */
package com.tutk.sample;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.fragment.MineFragment;
import com.tutk.model.SystemInfo;

import java.lang.reflect.Field;
import java.security.Permission;

import org.junit.Test;

/** The mine tab (J24-J26). */
public class MineTest extends AppTest {
	@Test
	public void captureSoundAndVibrationAreKeptAcrossARestart() {
		MainActivity main = openMine();
		main.findViewById(R.id.layout_cap_sound).performClick();
		main.findViewById(R.id.layout_vibrate).performClick();
		// Both switches are now off; the capture-sound image shows the close icon.
		assertTrue(Host.shows(main.findViewById(R.id.img_cap_sound), R.mipmap.close));

		Host.shutdown();
		Host.begin();
		((MyApplication) Host.app()).onCreate();
		main = openMine();
		// After the restart both switches still read off.
		assertTrue(Host.shows(main.findViewById(R.id.img_cap_sound), R.mipmap.close));
		assertTrue(Host.shows(main.findViewById(R.id.img_vibrate), R.mipmap.close));
		main.findViewById(R.id.layout_cap_sound).performClick();
		assertTrue(Host.shows(main.findViewById(R.id.img_cap_sound), R.mipmap.open));
		SystemInfo saved = new DatabaseUtil(Host.app(), 16).getSystemInfo();
		// Switching capture sound back on is stored at once, while vibration stays off.
		assertTrue(saved.isCaptureVoice());
		assertFalse(saved.isVibrate());
	}

	@Test
	public void aboutOpensTheVersionScreen() {
		openMine().findViewById(R.id.layout_about).performClick();
		Host.waitFor(VersionActivity.class);
	}

	@Test
	public void exitAsksThenClosesTheApp() throws Exception {
		MainActivity main = openMine();
		main.findViewById(R.id.layout_logout).performClick();
		PopupWindow popup = exitPopup(main);
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(popup.isShowing());

		main.findViewById(R.id.layout_logout).performClick();
		View confirm = exitPopup(main).getContentView().findViewById(R.id.btn_confirm);
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so putting the old manager back in the finally block
		// is not refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// System.exit is blocked and shows up here as an exception out of the click.
				throw new SecurityException("System.exit(" + status + ")");
			}
		});
		try {
			assertThrows(SecurityException.class, confirm::performClick);
		} finally {
			System.setSecurityManager(before);
		}
		Host.pump();
		// No activity is left on top after the exit.
		assertNull(Host.top());
	}

	@Test
	public void exitAsksAgainAfterATouchOutsideClosedIt() throws Exception {
		MainActivity main = openMine();
		main.findViewById(R.id.layout_logout).performClick();
		PopupWindow popup = exitPopup(main);
		// a touch outside the popup's window
		MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
		// The touch goes to the popup's root view, the path an outside touch takes.
		popup.getContentView().getRootView().dispatchTouchEvent(outside);
		outside.recycle();
		assertFalse(popup.isShowing());

		main.findViewById(R.id.layout_logout).performClick();
		// The popup can be shown again after it was closed by the outside touch.
		assertTrue(exitPopup(main).isShowing());
	}

	private static MainActivity openMine() {
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.tab_mine).performClick();
		// The tab switch's queued work runs before the views are read.
		Host.pump();
		return main;
	}

	private static PopupWindow exitPopup(MainActivity main) throws Exception {
		for (Fragment fragment : main.getFragmentManager().getFragments()) {
			if (fragment instanceof MineFragment) {
				Field field = MineFragment.class.getDeclaredField("exitPopupWindow");
				field.setAccessible(true);
				return (PopupWindow) field.get(fragment);
			}
		}
		// Null when no MineFragment is attached.
		return null;
	}
}
