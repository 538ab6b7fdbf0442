/*
 * Checks two camera faults: a closed link ends view 0 and drops the camera count to -1, and a low
 * battery brings a toast and a red label.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.CameraStub;

public class WatchdogTest extends AppTest {
	@Test
	public void aLostLinkEndsItsView() throws Exception {
		CameraStub camera = camera(2, false);
		startApp();
		playCamera(0);
		// close shuts the camera's server, beacon and client sockets, so both stream and beacons
		// stop.
		camera.close();
		assertTrue(waitFor(() -> !activity.mRenderManager.native_working[0], 8000));
		assertFalse(OV780wifi.devinfo[0].IsOnRender);
		assertTrue(waitFor(() -> activity.presentTotalCameraNum == -1, 3000));
	}

	@Test
	public void aLowBatteryPaintsTheCamerasLabelRedAndIsTold() throws Exception {
		// loggedIn sets the beacon's logged-in byte; the low-battery flag makes IsLowBat answer Y.
		camera(2, true).loggedIn = true;
		startApp();
		playCamera(0);
		assertTrue(waitFor(() -> ShadowToast.showedToast("127.0.0.2:1000: Low Energy!"), 40000));
		assertEquals(Color.RED, ((ColorDrawable) OV780wifi.devinfo[0].textview.getBackground()).getColor());
		// the answer is read once: the next camera's check waits for its own
		assertTrue(waitFor(() -> OV780wifi.m_eAckY == AckState.NoAck, 2000));
	}
}
