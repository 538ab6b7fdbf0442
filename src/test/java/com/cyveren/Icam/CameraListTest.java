/*
 * Checks the camera list: a heard camera's button takes the idle shade and tapping an empty slot
 * plays nothing. Tapping the camera plays it in view 0 with no text set off the main thread, and
 * its shade then follows playing and the camera's logged-in flag.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

import stubs.CameraStub;

public class CameraListTest extends AppTest {
	/**
	 * Reads pixel (1,1) of the button's background, which must be a BitmapDrawable.
	 */
	static int shade(View button) {
		return ((BitmapDrawable) button.getBackground()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void tappingACameraPlaysItInTheCurrentViewAndItsButtonShowsItsState() throws Exception {
		CameraStub camera = camera(2, false);
		startApp();
		assertTrue(waitFor(() -> OV780wifi.devinfo[0].ipaddr != null, 5000));
		// Longer than one refresh period of the list, so the button shows the current state.
		run(1100);
		assertEquals(Color.rgb(96, 125, 139), shade(OV780wifi.devinfo[0].button)); // cam_pon

		watchTexts(activity.getWindow().getDecorView());
		OV780wifi.devinfo[5].button.performClick(); // an empty slot
		playCamera(0);
		assertEquals(0, OV780wifi.devinfo[0].RenderIdx);
		assertEquals(Arrays.asList(), textsSetOffMainThread);
		assertFalse(OV780wifi.devinfo[5].IsOnRender);
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 3000));
		run(1100);
		assertEquals(Color.rgb(21, 101, 192), shade(OV780wifi.devinfo[0].button)); // cam_focus

		camera.loggedIn = true;
		assertTrue(waitFor(() -> shade(OV780wifi.devinfo[0].button) == Color.rgb(191, 54, 12), 3000)); // cam_focus_login
	}
}
