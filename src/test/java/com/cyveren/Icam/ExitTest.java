/*
 * Checks the exit button with one logged-in camera streaming. Exit logs the camera out, stops all
 * four native views, puts the music volume back to its value from before start, resets the
 * brightness, unregisters the discovery receiver, stops OVBroadcast and finishes the activity.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import stubs.CameraStub;

public class ExitTest extends AppTest {
	@Test
	public void exitLogsOutEndsTheVideoRestoresTheSettingsStopsTheServiceAndFinishes() throws Exception {
		CameraStub camera = camera(2, false);
		camera.loggedIn = true;
		AudioManager audio = app().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		// Changed after start, so the expected 5 is the volume from before start rather than the
		// current one.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		activity.getWindow().getAttributes().screenBrightness = 0.9f;

		click(R.id.buttonOption);
		click(R.id.buttonExit);
		assertFalse(camera.loggedIn);
		for (int i = 0; i < 4; i++) {
			assertFalse(activity.mRenderManager.native_working[i]);
		}
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// 128 * 0.003921569 is 128/255, about 0.502.
		assertEquals(128 * 0.003921569f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			assertFalse(w.getIntentFilter().hasAction("com.cyveren.Icam.devbd"));
		}
		assertEquals(OVBroadcast.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
