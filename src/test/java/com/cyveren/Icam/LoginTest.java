/*
 * Checks the login flow on a playing camera. A wrong password is refused with a toast and no
 * login, and the right one logs in and is stored for the MAC. The menu then changes the password
 * on the camera and in storage, and with the camera gone the app reports no answer.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.CameraStub;

public class LoginTest extends AppTest {
	// the Login button restarts the current view's video: the password goes once it runs again
	private void login(String password) {
		// Opens the password dialog; the helper then waits for view 0 to stop and run again before
		// pressing the neutral button.
		click(R.id.buttonSnapshot);
		((EditText) dialog().findViewById(R.id.editPw)).setText(password);
		assertTrue(waitFor(() -> !activity.mRenderManager.native_working[0], 3000));
		assertTrue(waitFor(() -> activity.mRenderManager.native_working[0], 9000));
		press(DialogInterface.BUTTON_NEUTRAL);
	}

	@Test
	public void theCameraChecksThePasswordWhichIsStoredAndChangedAndAWrongOneOrNoAnswerIsTold() throws Exception {
		CameraStub camera = camera(2, false);
		startApp();
		playCamera(0);
		click(R.id.buttonRecord);
		watchTexts(activity.getWindow().getDecorView());

		login("wrong");
		assertTrue(ShadowToast.showedToast("Password is error!"));
		assertEquals(Arrays.asList(), textsSetOffMainThread);
		assertFalse(camera.loggedIn);

		login("admin");
		assertTrue(camera.loggedIn);
		assertTrue(OV780wifi.devinfo[0].bDevLogin);
		assertEquals("admin", activity.SearchPW(mac(2)));

		menu(1, "secret", R.id.editNewPw);
		assertTrue(ShadowToast.showedToast("Change password OK!"));
		assertEquals("secret", camera.password);
		assertEquals("secret", activity.SearchPW(mac(2)));

		// Once closed, the camera cannot answer, so login gets the No Ack toast.
		camera.close();
		login("secret");
		assertTrue(ShadowToast.showedToast("No Ack!Please check network and WiFi Camera"));
	}
}
