/*
 * Starts the app with no saved camera and walks its four tabs, checking which fragment is visible
 * after each tap. It also switches a saved camera's list between block and list view and checks
 * that the choice is persisted. The helpers find the first visible fragment and test whether a
 * view inside it is shown.
 */
package com.tutk.sample;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.tutk.AppTest;
import com.tutk.Host;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.fragment.AlarmDeviceFragment;
import com.tutk.fragment.MainBlockFragment;
import com.tutk.fragment.MainListFragment;
import com.tutk.fragment.PhotoFragment;
import com.tutk.model.DeviceItem;

import java.io.File;

import org.junit.Test;

/**
 * The app's start (the README's start command runs this class): the simulated cameras and the cloud stand-in
 * are switched on, the launcher opens, and the main screen is printed and drawn to target/start.png.
 */
public class StartTest extends AppTest {
	@Test
	public void startsToMainScreenWithItsTabs() throws Exception {
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		// Output meant for a person reading the run: the screen's texts, then each camera as name
		// (or UID when unnamed) and online state.
		System.out.println("== The screen ==\n" + Host.texts(main));
		for (DeviceItem item : ((MyApplication) main.getApplication()).getDeviceItems()) {
			System.out.println((item.getName().isEmpty() ? item.getUuid() : item.getName()) + ": " + (item.isOnline() ? "online" : "offline"));
		}
		Host.screenshot(main, new File("target/start.png"));

		assertTrue(Host.texts(main).contains(main.getString(R.string.tab_device)));
		// The block fragment is the default view, and its add-device entry is visible even with no
		// camera.
		assertTrue(shownFragment(main) instanceof MainBlockFragment);
		assertTrue(shownFragment(main).getView().findViewById(R.id.layout_add_device).isShown());
		main.findViewById(R.id.tab_alarm).performClick();
		// Each tab tap is followed by a pump so that the fragment switch has happened before the
		// check.
		Host.pump();
		assertTrue(shownFragment(main) instanceof AlarmDeviceFragment);
		main.findViewById(R.id.tab_photo).performClick();
		Host.pump();
		assertTrue(shownFragment(main) instanceof PhotoFragment);
		// Only the photo tab shows the activity's choose text.
		assertTrue(main.getTxtChoose().isShown());
		main.findViewById(R.id.tab_mine).performClick();
		Host.pump();
		assertTrue(main.findViewById(R.id.layout_about).isShown());
	}

	@Test
	public void switchesBetweenBlockAndListViewAndKeepsTheChoice() {
		// A saved camera gives the block and list fragments a row to show; the waits look for each
		// view's own item.
		Host.saveCamera("AB3DEF7HJK9MNPQ2RST5");
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		Host.waitUntil("the camera's block", () -> shownView(main, R.id.img_device_manager));
		main.findViewById(R.id.txt_switch_view).performClick();
		Host.waitUntil("the camera's row", () -> shownView(main, R.id.txt_serial));
		assertTrue(shownFragment(main) instanceof MainListFragment);

		// Switching to the list sets the database's show-list flag, and switching back clears it.
		assertTrue(new DatabaseUtil(main, 16).getSystemInfo().isShowList());
		main.findViewById(R.id.txt_switch_view).performClick();
		Host.waitUntil("the camera's block again", () -> shownView(main, R.id.img_device_manager));
		assertFalse(new DatabaseUtil(main, 16).getSystemInfo().isShowList());
	}

	/**
	 * Returns the first visible fragment, or null when none is visible.
	 */
	private static Fragment shownFragment(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment.isVisible()) {
				return fragment;
			}
		}
		return null;
	}

	private static boolean shownView(Activity activity, int id) {
		View view = shownFragment(activity).getView().findViewById(id);
		// A view missing from the visible fragment counts as not shown.
		return view != null && view.isShown();
	}
}
