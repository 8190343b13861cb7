package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tutk.Host;
import com.tutk.application.MyApplication;
import com.tutk.model.DeviceItem;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (the README's start command runs this class): the simulated cameras and the cloud stand-in
 * are switched on, the launcher opens, and the main screen is printed and drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void switchOn() {
		Host.begin();
	}

	@After
	public void end() {
		Host.shutdown();
	}

	@Test
	public void startsToMainScreenWithItsTabs() throws Exception {
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		System.out.println("== The screen ==\n" + Host.texts(main));
		for (DeviceItem item : ((MyApplication) main.getApplication()).getDeviceItems()) {
			System.out.println((item.getName().isEmpty() ? item.getUuid() : item.getName()) + ": " + (item.isOnline() ? "online" : "offline"));
		}
		Host.screenshot(main, new File("target/start.png"));

		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_add_device).getVisibility());
		for (int tab : new int[] {R.id.tab_alarm, R.id.tab_photo, R.id.tab_mine, R.id.tab_device}) {
			main.findViewById(tab).performClick();
			Host.pump();
		}
		assertTrue(Host.texts(main).contains(main.getString(R.string.tab_device)));
	}
}
