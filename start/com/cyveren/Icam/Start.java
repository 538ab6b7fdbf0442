package com.cyveren.Icam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dalvik.system.CloseGuard;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CameraStub;

/*
 * The start: the app in its host, Robolectric, as a user starts it (README: mvn -q test -Dtest=Start -Dseconds=N).
 * It starts a camera stand-in on the loopback (stubs/camera), creates, starts and resumes OV780wifi, runs the
 * OVBroadcast service that the activity started, lets the main looper run for N seconds, then prints the
 * texts shown on the screen and the toasts, and saves a screenshot of the window (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
		CameraStub camera = new CameraStub(System.getProperty("camera", "127.0.0.2"), "0011223344AA", "admin", false)
				.start();
		// as on a phone: settings that it has, no reports of leaked resources
		CloseGuard.setEnabled(false);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, 128);
		ActivityController<OV780wifi> activity = Robolectric.buildActivity(OV780wifi.class).create().start().resume()
				.visible();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<OVBroadcast> service = Robolectric.buildService(OVBroadcast.class, started).create()
				.startCommand(0, 1);

		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}

		View window = activity.get().getWindow().getDecorView();
		System.out.println("== screen ==");
		print(window);
		// what the GL views would draw: Robolectric has no GL
		Field vouts = OV780wifi.class.getDeclaredField("mVout");
		vouts.setAccessible(true);
		for (int i = 0; i < 5; i++) {
			Vout vout = ((Vout[]) vouts.get(activity.get()))[i];
			if (activity.get().mGLView[i].isShown()) {
				System.out.println("GLSurfaceView " + i + ": " + (vout.hasReceivedFrame
						? vout.frameWidth + "x" + vout.frameHeight + " frames arriving" : "no video"));
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog ==");
			print(dialog.getWindow().getDecorView());
		}
		System.out.println("== toasts ==");
		Field text = ShadowToast.class.getDeclaredField("text");
		text.setAccessible(true);
		for (Toast toast : shadowOf(app).getShownToasts()) {
			System.out.println(text.get(shadowOf(toast)));
		}
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "screenshot.png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + System.getProperty("screenshot", "screenshot.png"));

		activity.pause();
		service.destroy();
		camera.close();
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
