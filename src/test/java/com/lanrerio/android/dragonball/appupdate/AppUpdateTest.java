/*
 * Tests the update check against the host stubs. At start an offer for a new version appears.
 * Accepting it downloads the apk, resuming from a partial file, with a progress notification, and
 * then an install dialog opens the finished apk with a view intent. The check repeats only after a
 * week has passed. The other tests cover a manual check from settings when the app is current, and
 * a declined forced update that closes the app. Each test first clears the update preferences so
 * that the start-up check is due.
 */
package com.lanrerio.android.dragonball.appupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.SettingsActivity;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateCenter;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class AppUpdateTest extends AppTest {
	/**
	 * The apk the host serves; the downloaded file must match it byte for byte.
	 */
	private static final File APK = new File("stubs/server-data/files/apk/golf-1.1.apk");

	@Before
	public void updateDue() {
		// Without this, a last-check time left by an earlier test could skip the start-up check.
		host.app().getSharedPreferences("update", Context.MODE_PRIVATE).edit().clear().commit();
	}

	private Dialog dialog(String what) {
		host.waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void restart() {
		// Finishing the top screen and launching again runs the start-up check anew within the
		// same process.
		host.top().finish();
		host.pump();
		host.launch();
	}

	@Test
	public void startOffersTheNewVersionWeeklyAndItsApkResumesDownloadingAndIsOpenedToInstall() throws Exception {
		byte[] apk = Files.readAllBytes(APK.toPath());
		File dir = new File(Environment.getExternalStorageDirectory(), "myglof/download");
		dir.mkdirs();
		// A .tmp file holding only the first 20 bytes is the partial download. The byte check
		// below shows the finished file is whole.
		Files.write(new File(dir, "golf-1.1.apk.tmp").toPath(), Arrays.copyOf(apk, 20));
		host.launch();
		Dialog offer = dialog("the update offer");
		assertTrue(Host.texts(offer.getWindow().getDecorView()).contains("修复若干问题，优化订场流程。"));
		offer.findViewById(R.id.dialog_left_btn).performClick();
		NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds of wall time for the progress notification, id 100000.
		while (shadowOf(notifications).getNotification(100000) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Notification progress = shadowOf(notifications).getNotification(100000);
		assertTrue(progress.tickerText.toString().startsWith(host.app().getString(R.string.update_download_statusbar_message)));
		Dialog install = dialog("the install offer");
		assertFalse(offer == install);
		// By the time the install offer shows, the progress notification has been removed.
		assertNull(shadowOf(notifications).getNotification(100000));
		install.findViewById(R.id.dialog_left_btn).performClick();
		host.pump();
		// host.outside keeps intents sent out of the app; the last one is the install request.
		Intent view = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

		restart();
		// Restarting within the week does not check again.
		assertFalse(AppUpdateCenter.getInstance().isUpdating());
		host.app().getSharedPreferences("update", Context.MODE_PRIVATE).edit()
				.putLong("update_last_check_time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
		restart();
		assertTrue(AppUpdateCenter.getInstance().isUpdating());
	}

	@Test
	public void checkFromSettingsToastsNoUpdateWhenTheAppIsCurrent() {
		// Setting the installed versionCode to 2 makes the app count as current against the served
		// update.
		shadowOf(host.app().getPackageManager()).getInternalMutablePackageInfo(host.app().getPackageName()).versionCode = 2;
		host.launch();
		// The start-up check must finish first, so that the toast comes from the settings tap.
		host.waitFor("the check at start", () -> !AppUpdateCenter.getInstance().isUpdating());
		host.app().startActivity(new Intent(host.app(), SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.pump();
		host.top(SettingsActivity.class).findViewById(R.id.check_update).performClick();
		host.waitFor("the toast", () -> host.app().getString(R.string.no_update_tip).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aDeclinedForcedUpdateClosesTheAppAndIsOfferedAgainAtTheNextStart() throws Exception {
		// Reaches by reflection into the host servers' store and its office JSON to change the
		// served update record in place.
		Field store = Host.servers().getClass().getDeclaredField("store");
		store.setAccessible(true);
		Field office = store.getType().getDeclaredField("office");
		office.setAccessible(true);
		JsonObject update = ((JsonObject) office.get(store.get(Host.servers()))).getAsJsonObject("update");
		// vforce 1 marks the update as forced.
		update.addProperty("vforce", 1);
		try {
			host.launch();
			Dialog offer = dialog("the forced update");
			// The right button declines.
			offer.findViewById(R.id.dialog_right_btn).performClick();
			host.pump();
			// Declining a forced update closes every screen.
			assertNull(host.top());
			host.launch();
			assertTrue(AppUpdateCenter.getInstance().isUpdating());
		} finally {
			// Restored in finally, so later tests see an optional update again.
			update.addProperty("vforce", 0);
		}
	}
}
