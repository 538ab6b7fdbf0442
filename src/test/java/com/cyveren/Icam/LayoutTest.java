/*
 * Two logged-in cameras are used. Tapping the single view 4 switches to the four views (LayoutMode
 * 0), which show the cameras in views 0 and 1. Tapping view 1 switches back to the single view
 * (LayoutMode 1) with curIdx 1, where frames arrive while native view 1 works. No text is set off
 * the main thread along the way.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;

public class LayoutTest extends AppTest {
	@Test
	public void tappingAViewSwitchesBetweenTheSingleViewAndTheFourSharingTheLoggedInCameras() throws Exception {
		camera(2, false).loggedIn = true;
		camera(3, false).loggedIn = true;
		startApp();
		assertTrue(waitFor(() -> OV780wifi.devinfo[0].bDevLogin && OV780wifi.devinfo[1].bDevLogin, 5000));
		watchTexts(activity.getWindow().getDecorView());

		activity.mGLView[4].performClick();
		assertEquals(0, activity.mRenderManager.LayoutMode);
		assertEquals(View.INVISIBLE, activity.mGLView[4].getVisibility());
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, activity.mGLView[i].getVisibility());
		}
		assertTrue(waitFor(() -> vout(0).hasReceivedFrame && vout(1).hasReceivedFrame, 10000));
		assertEquals(0, OV780wifi.devinfo[0].RenderIdx);
		assertEquals(1, OV780wifi.devinfo[1].RenderIdx);

		activity.mGLView[1].performClick();
		assertEquals(1, activity.mRenderManager.curIdx);
		assertEquals(1, activity.mRenderManager.LayoutMode);
		assertEquals(View.VISIBLE, activity.mGLView[4].getVisibility());
		assertEquals(View.INVISIBLE, activity.mGLView[0].getVisibility());
		assertTrue(waitFor(() -> activity.mRenderManager.native_working[1] && vout(4).hasReceivedFrame, 10000));
		assertEquals(Arrays.asList(), textsSetOffMainThread);
	}
}
