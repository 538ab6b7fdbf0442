/*
 * Base class for the Robolectric tests. Before each test it calls Start.phone and clears
 * OV780wifi's static fields. A test then starts CameraStub cameras on loopback addresses and calls
 * startApp; after the test, the activity is paused, the service destroyed and every camera closed.
 * waitFor drives the main looper in step with real time so that the cameras' sockets and the app's
 * background threads can make progress. The other helpers click views, fill dialogs, read the
 * mVout field and record GL calls.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.CameraStub;

// the host as the start plays it: cameras on the loopback, OV780wifi created, started and resumed, its service run
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	ActivityController<OV780wifi> controller;
	OV780wifi activity;
	ServiceController<OVBroadcast> service;
	Intent serviceStarted;
	final List<CameraStub> cameras = new ArrayList<>();
	// the texts on the screen that were set off the main thread
	final List<String> textsSetOffMainThread = new CopyOnWriteArrayList<>();

	@Before
	public void phone() {
		Start.phone(app());
		// the activity's statics outlive a test in the sandbox
		OV780wifi.m_eAckOne = AckState.NoAck;
		OV780wifi.m_eAckY = AckState.NoAck;
		OV780wifi.bGetImage = false;
		OV780wifi.mImage = null;
		OV780wifi.IsWifiApEnabled = false;
	}

	@After
	public void stop() {
		// Each guard covers a test that fails before startApp or starts no camera.
		if (controller != null) {
			controller.pause();
		}
		if (service != null) {
			service.destroy();
		}
		for (CameraStub c : cameras) {
			c.close();
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String mac(int n) {
		// E.g. mac(2) is "001122334402".
		return "00112233440" + n;
	}

	CameraStub camera(int n, boolean lowBattery) throws Exception {
		// Camera n answers at 127.0.0.n; listing it in cameras makes stop close it.
		CameraStub c = new CameraStub("127.0.0." + n, mac(n), "admin", lowBattery).start();
		cameras.add(c);
		return c;
	}

	void startApp() {
		controller = Robolectric.buildActivity(OV780wifi.class).create().start().resume().visible();
		activity = controller.get();
		// The activity only asks for the service. Robolectric records that intent, and the test
		// creates OVBroadcast from it and delivers one start command itself.
		serviceStarted = shadowOf(app()).getNextStartedService();
		service = Robolectric.buildService(OVBroadcast.class, serviceStarted).create().startCommand(0, 1);
	}

	// the main looper runs, its clock going with the wall clock
	static void run(long ms) {
		waitFor(() -> false, ms);
	}

	/**
	 * Returns true once condition holds, or false after ms. Each round advances the looper clock
	 * by 50 ms and sleeps 50 ms of real time, so posted work and other threads move together.
	 */
	static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}

	/**
	 * Element i of the activity's mVout array, read by reflection; the tests use 4 for the single
	 * view and 0 to 3 for the four views.
	 */
	Vout vout(int i) {
		try {
			Field f = OV780wifi.class.getDeclaredField("mVout");
			f.setAccessible(true);
			return ((Vout[]) f.get(activity))[i];
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks the view tree depth first and adds a watcher to every TextView, which includes buttons
	 * and edit texts.
	 */
	void watchTexts(View v) {
		if (v instanceof TextView) {
			((TextView) v).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					// A change on any other thread is recorded as the view id and the new text;
					// the tests expect this list to stay empty.
					if (!Looper.getMainLooper().isCurrentThread()) {
						textsSetOffMainThread.add(v.getId() + ": " + s);
					}
				}
			});
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			watchTexts(((ViewGroup) v).getChildAt(i));
		}
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	// the dialog hands the click to its listener through the main looper
	static void press(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		// Without idling, the posted click would not reach the listener before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the options menu item, types input into the dialog field with id inputId and presses
	 * the positive button.
	 */
	void menu(int item, String input, int inputId) {
		shadowOf(activity).clickMenuItem(item);
		((EditText) dialog().findViewById(inputId)).setText(input);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	// a tap on the camera's button in the list; its video runs in the current view some seconds later
	void playCamera(int slot) {
		assertTrue(waitFor(() -> OV780wifi.devinfo[slot].ipaddr != null, 5000));
		OV780wifi.devinfo[slot].button.performClick();
		assertTrue(waitFor(() -> activity.mRenderManager.native_working[activity.mRenderManager.curIdx]
				&& OV780wifi.devinfo[slot].IsOnRender, 10000));
	}

	// the renderer's GL calls: Robolectric has no GL
	static GL10 gl(List<Object[]> calls) {
		// Every call is recorded as its method name followed by its arguments, and returns null.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					List<Object> call = new ArrayList<>();
					call.add(method.getName());
					call.addAll(Arrays.asList(args == null ? new Object[0] : args));
					calls.add(call.toArray());
					return null;
				});
	}

	// the rectangle that the renderer draws the frame into: left, bottom, right, top
	static float[] drawnRect(List<Object[]> calls) {
		// Searches from the end, so the most recent draw wins; returns null when nothing was
		// drawn.
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals("glVertexPointer")) {
				// Index 4 is the pointer argument, after the name, size, type and stride.
				// duplicate leaves the renderer's buffer position alone, and entries 0,1 and 6,7
				// are the bottom left and top right corners.
				FloatBuffer v = ((FloatBuffer) calls.get(i)[4]).duplicate();
				return new float[] { v.get(0), v.get(1), v.get(6), v.get(7) };
			}
		}
		return null;
	}
}
