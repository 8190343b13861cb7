package com.tutk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.refersh.PullToRefreshListView;
import com.tutk.application.MyApplication;
import com.tutk.dbhelper.DatabaseUtil;
import com.tutk.fragment.PreviewFragment;
import com.tutk.model.DeviceItem;
import com.tutk.sample.InitActivity;
import com.tutk.sample.MainActivity;
import com.tutk.sample.PreviewActivity;
import com.tutk.sample.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the part of Android for the app under Robolectric: it keeps the clock at the real time, runs the main
 * looper, creates each started service once, opens each started activity, and hands a finished activity's result
 * to the activity that asked for it.
 */
public final class Host {
	private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	private static final List<Screen> screens = new ArrayList<>();
	/** The phone's time zone: one where the run starts at midday, so that no test crosses local midnight (the day shown, its recordings and its calendar change there). */
	private static final TimeZone ZONE = TimeZone.getTimeZone(ZoneOffset.ofHours(12 - (int) (now() / 3600_000 % 24)));
	private static int startId = 0;

	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Activity caller;
		final Intent intent;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
			this.controller = controller;
			this.caller = caller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher as Android would, and returns the launcher activity. */
	public static Activity launch(Class<? extends Activity> launcher) {
		services.clear();
		screens.clear();
		syncClock();
		// Android always lists the app's process as running; Robolectric's list stays empty until an ActivityManager is made
		app().getSystemService(Context.ACTIVITY_SERVICE);
		return open(new Intent(app(), launcher), null, -1);
	}

	/** One turn of Android's work: the clock, the main looper, services, started and finished activities. */
	public static void pump() {
		syncClock();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowApplication instrumentation = shadowOf(app());
		Intent intent;
		while ((intent = instrumentation.getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = instrumentation.getNextStoppedService()) != null) {
			ServiceController<?> controller = services.remove(intent.getComponent() == null ? null : classOf(intent));
			if (controller != null) {
				controller.destroy();
			}
		}
		ShadowActivity.IntentForResult started;
		while ((started = instrumentation.getNextStartedActivityForResult()) != null) {
			if (started.intent.getComponent() != null) {
				open(started.intent, top(), started.requestCode);
			}
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			Screen screen = screens.get(i);
			if (screen.controller.get().isFinishing()) {
				close(screen, i == screens.size() - 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity in front, or null when every screen has closed. */
	public static Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
	}

	/** Waits, doing Android's work, until the activity in front is of the given class. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T waitFor(final Class<T> cls) {
		waitUntil(cls.getSimpleName() + " in front", () -> cls.isInstance(top()));
		return (T) top();
	}

	/** Waits, doing Android's work, until the condition holds; fails after 30 s. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = now() + 30_000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (now() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Lets real time pass while doing Android's work. */
	public static void run(long millis) {
		long end = now() + millis;
		do {
			pump();
			sleep(20);
		} while (now() < end);
	}

	/** Switches the simulated cameras and the cloud stand-in on and mounts the phone's storage, as it is on a phone: call it before the app starts. */
	public static void begin() {
		TimeZone.setDefault(ZONE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// each test is a new process, with new folders: FileProvider's cache of the last one's folders goes
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		sim.SimCameras.switchOn();
		cloud.CloudServer.start();
	}

	/** Saves a camera as the app does when one is added, so that the next start loads it. */
	public static void saveCamera(String uid) {
		DeviceItem item = new DeviceItem();
		item.setUuid(uid);
		new DatabaseUtil(app(), 16).saveDevice(item);
	}

	/** Waits until the app has the camera's info, has sent every command and has read every answer (disk and record status among them). */
	public static void waitConnected(String uid) {
		waitUntil(uid + " connected", () -> camera(uid).getChannelCount() > 0 && ((MyApplication) app()).getCmdPackages().isEmpty()
				&& sim.SimCameras.get(uid).answersRead());
	}

	/** Saves the camera, starts the app and taps the camera, once it is online, in the device list: live view. */
	public static PreviewActivity liveView(String uid) {
		saveCamera(uid);
		launch(InitActivity.class);
		MainActivity main = waitFor(MainActivity.class);
		// online, and with its channel count: live view pages by it
		waitUntil("the camera online", () -> camera(uid).getAvIndex() >= 0 && camera(uid).getChannelCount() > 0);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_device_list)).getRefreshableView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		return waitFor(PreviewActivity.class);
	}

	/** The app's camera with this UID, or null. */
	public static DeviceItem camera(String uid) {
		for (DeviceItem item : ((MyApplication) app()).getDeviceItems()) {
			if (item.getUuid().equals(uid)) {
				return item;
			}
		}
		return null;
	}

	/** Closes every screen and service, as when the app's process ends, and switches the cameras off. */
	public static void shutdown() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = screens.get(i).controller;
			if (i == screens.size() - 1) {
				controller.pause().stop();
			}
			controller.destroy();
		}
		screens.clear();
		// the process's end also ends live view's frame threads, the one that opened after its screen paused among them:
		// each ends the pass it is in before the cameras go off, so that it posts no offline tip into the next test
		// (where its fragment has no screen)
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof PreviewFragment.GetFrameThread) {
				try {
					Field running = PreviewFragment.GetFrameThread.class.getDeclaredField("isThreadRunning");
					running.setAccessible(true);
					running.setBoolean(thread, false);
					thread.join(10000);
				} catch (ReflectiveOperationException | InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		// Robolectric still hands a broadcast queued before unregisterReceiver to a closed screen (Android does not): drop what that throws
		while (true) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
				break;
			} catch (RuntimeException stale) {
				// the next idle goes on with the rest of the queue
			}
		}
		for (ServiceController<?> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		sim.SimCameras.switchOff();
	}

	public static <T extends Service> T service(Class<T> cls) {
		ServiceController<?> controller = services.get(cls);
		return controller == null ? null : cls.cast(controller.get());
	}

	/** The text of one of the screen's text views. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Whether the view's background is the given drawable. */
	public static boolean shows(View view, int drawable) {
		return view.getBackground().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
	}

	/** A finger dragging a pull-to-refresh list down well past its header, then lifting. */
	public static void pullDown(View pull) {
		long time = SystemClock.uptimeMillis();
		int[][] steps = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
		for (int[] step : steps) {
			MotionEvent event = MotionEvent.obtain(time, time, step[0], 100, step[1], 0);
			pull.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** The day's folder of snapshots and clips, where the photos tab and the gallery look. */
	public static File pictureFolder() {
		return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/Capture/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(now())));
	}

	/** The texts that the screen shows, one a line, in the order of the view tree. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static Activity open(Intent intent, Activity caller, int requestCode) {
		Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
		if (caller != null) {
			screens.get(screens.size() - 1).controller.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (caller != null) {
			screens.get(screens.size() - 1).controller.stop();
		}
		screens.add(new Screen(controller, caller, intent, requestCode));
		return controller.get();
	}

	private static void close(Screen screen, boolean inFront) {
		Activity activity = screen.controller.get();
		screens.remove(screen);
		if (inFront) {
			screen.controller.pause();
		}
		if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isDestroyed()) {
			ShadowActivity shadow = shadowOf(activity);
			shadowOf(screen.caller).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
		}
		if (inFront && !screens.isEmpty()) {
			screens.get(screens.size() - 1).controller.restart().resume();
		}
		screen.controller.stop().destroy();
	}

	private static void startService(Intent intent) {
		Class<? extends Service> cls = classOf(intent).asSubclass(Service.class);
		ServiceController<?> controller = services.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			services.put(cls, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Robolectric's clock stands still unless moved: it is kept at the real time, as the app's code expects. */
	private static void syncClock() {
		long behind = now() - SystemClock.uptimeMillis();
		if (behind > 0) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
		}
	}

	/** The real time: Robolectric turns System.currentTimeMillis and nanoTime into its own clock. */
	public static long now() {
		return Instant.now().toEpochMilli();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
