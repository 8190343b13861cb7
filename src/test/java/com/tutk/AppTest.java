package com.tutk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app under Robolectric: the stand-ins are switched on before it and the app is closed after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void switchStandInsOn() {
		Host.begin();
	}

	@After
	public void closeApp() {
		Host.shutdown();
	}
}
