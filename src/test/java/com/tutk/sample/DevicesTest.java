package com.tutk.sample;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tutk.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	static final String FOUR_CHANNELS = "AB3DEF7HJK9MNPQ2RST5";

	@Before
	public void switchOn() {
		Host.begin();
	}

	@After
	public void end() {
		Host.shutdown();
	}

	@Test
	public void savedCamerasConnectAndShowTheirState() {
		Host.saveCamera(FOUR_CHANNELS);
		Host.saveCamera("ZZ9ZZZ9ZZZ9ZZZ9ZZZ9Z");
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		Host.waitUntil("the camera online", () -> Host.camera(FOUR_CHANNELS).isOnline());
		Host.run(1000);
		System.out.println(Host.texts(main));
		assertFalse(Host.camera("ZZ9ZZZ9ZZZ9ZZZ9ZZZ9Z").isOnline());
		assertTrue(Host.texts(main).contains(FOUR_CHANNELS));
	}
}
