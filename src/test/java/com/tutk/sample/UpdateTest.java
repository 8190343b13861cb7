package com.tutk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.tutk.AppTest;
import com.tutk.Host;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cloud.CloudServer;

public class UpdateTest extends AppTest {
	@Test
	public void versionIsShownAndANewerOneIsDownloadedAndHandedToTheInstaller() throws Exception {
		VersionActivity version = openVersion();
		assertTrue(((TextView) version.findViewById(R.id.txt_version)).getText().toString().endsWith("1.3"));

		// the same version as the app's: the check ends without a dialog
		CloudServer.setVersionCode(16);
		Dialog before = ShadowDialog.getLatestDialog();
		version.findViewById(R.id.btn_version).performClick();
		Host.waitUntil("the answer", () -> answer(version) != null);
		Host.run(1000);
		assertSame(before, ShadowDialog.getLatestDialog());

		ProgressDialog progress = download(version);
		Intent install = installIntent();
		assertEquals(8 * 1024, progress.getMax());
		assertFalse(progress.isShowing());
		assertEquals("content://com.tutk.sample.antarvis.FileProvider/files/android_tutk_icloud.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(8 * 1024, new File(version.getFilesDir(), "android_tutk_icloud.apk").length());
	}

	@Test
	public void aDownloadThatFailsEndsItsDialog() throws Exception {
		VersionActivity version = openVersion();
		// the package can't be written: a folder of that name is in the way
		File apk = new File(version.getFilesDir(), "android_tutk_icloud.apk");
		assertTrue(new File(apk, "in the way").mkdirs());
		ProgressDialog progress = download(version);
		Host.waitUntil("the dialog gone", () -> !progress.isShowing());
		assertEquals(version.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	/** The app's start, the mine tab, its update row: the version screen. */
	private static VersionActivity openVersion() {
		Host.launch(InitActivity.class);
		MainActivity main = Host.waitFor(MainActivity.class);
		main.findViewById(R.id.tab_mine).performClick();
		main.findViewById(R.id.layout_update).performClick();
		return Host.waitFor(VersionActivity.class);
	}

	/** Asks for a newer version than the app's and confirms its download: the download's dialog. */
	private static ProgressDialog download(VersionActivity version) {
		CloudServer.setVersionCode(17);
		Dialog before = ShadowDialog.getLatestDialog();
		version.findViewById(R.id.btn_version).performClick();
		Host.waitUntil("the update dialog", () -> ShadowDialog.getLatestDialog() != before);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	/** The update description the check got from the server, or null before it has one. */
	private static Object answer(VersionActivity version) {
		try {
			Field info = VersionActivity.class.getDeclaredField("info");
			info.setAccessible(true);
			return info.get(version);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the ACTION_VIEW intent the app hands to the package installer. */
	private static Intent installIntent() {
		Intent[] found = new Intent[1];
		Host.waitUntil("the install intent", () -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(Host.app()).getNextStartedActivity()) != null) {
				if (Intent.ACTION_VIEW.equals(next.getAction())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
