/*
 * Starts the app and checks what start-up leaves behind: a full-screen landscape window, the GL
 * view at index 4 shown and the other four hidden, the CamTable table, the OVBroadcast service
 * started with alertmode "0", and a receiver for the devbd action. Whether the hotspot was tried
 * is read from Robolectric's captured log, so the check holds only while the app logs that exact
 * message under that tag.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTest {
	static boolean triedHotspot() {
		return ShadowLog.getLogsForTag("ov780wifi").stream().anyMatch(l -> l.msg.equals("WIFI disabled, set to AP mode"));
	}

	@Test
	public void opensFullScreenInLandscapeWithTheSingleViewTheTableTheServiceAndTheReceiver() {
		startApp();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, activity.mGLView[4].getVisibility());
		for (int i = 0; i < 4; i++) {
			assertEquals(View.INVISIBLE, activity.mGLView[i].getVisibility());
		}
		assertEquals(1, activity.mSQLiteDatabase.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
				new String[] { "CamTable" }).getCount());
		assertEquals(OVBroadcast.class.getName(), serviceStarted.getComponent().getClassName());
		assertEquals("0", serviceStarted.getStringExtra("alertmode"));
		boolean registered = false;
		// Any one receiver with both the action and a class name ending in infoReceiver is enough;
		// endsWith matches it whatever class it is nested in.
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			BroadcastReceiver r = w.getBroadcastReceiver();
			registered |= w.getIntentFilter().hasAction("com.cyveren.Icam.devbd") && r.getClass().getName().endsWith("infoReceiver");
		}
		assertTrue(registered);
		assertFalse(triedHotspot());
	}

	// Robolectric has no hotspot: its state reads disabled and the reflective call to open it fails unseen
	@Test
	public void withWifiOffAtStartTheHotspotIsOpened() {
		// Wifi is off before start-up, so start-up takes the hotspot branch.
		app().getSystemService(WifiManager.class).setWifiEnabled(false);
		startApp();
		assertTrue(triedHotspot());
		assertTrue(OV780wifi.IsWifiApEnabled);
	}
}
