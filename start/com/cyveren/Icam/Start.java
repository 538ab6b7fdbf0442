package com.cyveren.Icam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dalvik.system.CloseGuard;
import stubs.CameraStub;

/*
 * The start: the app in its host, Robolectric, as a user starts it (README: mvn -B -ntp test -Dtest=Start ...).
 * It starts a camera stand-in on the loopback (stubs/camera), creates, starts and resumes OV780wifi, runs the
 * OVBroadcast service that the activity started and lets the main looper run for -Dseconds; then it hands on the
 * user's actions of -Dactions, if any, one after the other (separated by ';'):
 *   wait:S                      the looper runs S more seconds
 *   click:TEXT                  a tap on the view that shows TEXT (in the dialog on top first), e.g. click:CAM1
 *   type:ID=TEXT                TEXT into the field with the resource id ID, e.g. type:editPw=admin
 *   menu:TITLE                  the options menu item, e.g. menu:Change SSID
 *   camera:off                  the camera stand-in goes off
 *   tap:X,Y                     a finger down and up at X,Y on the window (pixels)
 *   drag:X1,Y1,X2,Y2            a finger drawn across the window
 *   pinch:X1,Y1,X2,Y2,X3,Y3,X4,Y4  two fingers at X1,Y1 and X2,Y2 move to X3,Y3 and X4,Y4
 * Last it prints the texts shown on the screen, whether each shown GL view plays video, the toasts and the files
 * saved under DCIM/Icam, and saves a screenshot of the window (-Dscreenshot, target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private OV780wifi activity;

	@Test
	public void start() throws Exception {
		CameraStub camera = new CameraStub(System.getProperty("camera", "127.0.0.2"), "0011223344AA", "admin", false)
				.start();
		Application app = RuntimeEnvironment.getApplication();
		phone(app);
		ActivityController<OV780wifi> controller = Robolectric.buildActivity(OV780wifi.class).create().start().resume()
				.visible();
		activity = controller.get();
		ServiceController<OVBroadcast> service = Robolectric
				.buildService(OVBroadcast.class, shadowOf(app).peekNextStartedService()).create().startCommand(0, 1);
		// the GL thread would tell each renderer its surface: Robolectric has no GL
		GL10 noGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null);
		Field vouts = OV780wifi.class.getDeclaredField("mVout");
		vouts.setAccessible(true);
		Vout[] vout = (Vout[]) vouts.get(activity);
		for (int i = 0; i < 5; i++) {
			vout[i].onSurfaceChanged(noGl, activity.mGLView[i].getWidth(), activity.mGLView[i].getHeight());
		}

		run(Double.parseDouble(System.getProperty("seconds", "10")));
		View window = activity.getWindow().getDecorView();
		String actions = System.getProperty("actions", "");
		for (String action : actions.isEmpty() ? new String[0] : actions.split(";")) {
			System.out.println("== " + action);
			String[] a = action.split(":", 2);
			float[] xy = a[0].matches("tap|drag|pinch") ? numbers(a[1]) : null;
			switch (a[0]) {
			case "wait":
				run(Double.parseDouble(a[1]));
				break;
			case "click":
				View v = find(a[1], 0), item = v;
				while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
					item = (View) item.getParent();
				}
				if (item.getParent() instanceof AdapterView) {
					// a row of a list
					AdapterView<?> list = (AdapterView<?>) item.getParent();
					int position = list.getPositionForView(item);
					list.performItemClick(item, position, list.getItemIdAtPosition(position));
				} else {
					v.performClick();
				}
				break;
			case "type":
				String[] field = a[1].split("=", 2);
				int id = activity.getResources().getIdentifier(field[0], "id", activity.getPackageName());
				((EditText) find(null, id)).setText(field[1]);
				break;
			case "menu":
				RoboMenu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem entry = menu.getItem(i);
					if (entry.getTitle().toString().equals(a[1])) {
						shadowOf(activity).clickMenuItem(entry.getItemId());
					}
				}
				break;
			case "camera":
				camera.close(); // camera:off
				break;
			case "tap":
				touch(window, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
				touch(window, MotionEvent.ACTION_UP, xy[0], xy[1]);
				break;
			case "drag":
				touch(window, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
				touch(window, MotionEvent.ACTION_MOVE, xy[2], xy[3]);
				touch(window, MotionEvent.ACTION_UP, xy[2], xy[3]);
				break;
			case "pinch":
				int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				touch(window, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
				touch(window, MotionEvent.ACTION_POINTER_DOWN | second, Arrays.copyOfRange(xy, 0, 4));
				touch(window, MotionEvent.ACTION_MOVE, Arrays.copyOfRange(xy, 4, 8));
				touch(window, MotionEvent.ACTION_POINTER_UP | second, Arrays.copyOfRange(xy, 4, 8));
				touch(window, MotionEvent.ACTION_UP, xy[6], xy[7]);
				break;
			default:
				System.out.println("unknown action: " + action);
			}
			run(1);
		}

		System.out.println("== screen ==");
		print(window);
		for (int i = 0; i < 5; i++) {
			if (activity.mGLView[i].isShown()) {
				boolean playing = activity.mRenderManager.native_working[i == 4 ? activity.mRenderManager.curIdx : i];
				System.out.println("GLSurfaceView " + i + ": " + (playing && vout[i].hasReceivedFrame
						? vout[i].frameWidth + "x" + vout[i].frameHeight + " video playing" : "no video"));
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
		System.out.println("== files ==");
		File[] files = new File(Environment.getExternalStorageDirectory(), "DCIM/Icam").listFiles();
		for (File f : files == null ? new File[0] : files) {
			System.out.println(f.getName() + ": " + f.length() + " bytes");
		}
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String screenshot = System.getProperty("screenshot", "screenshot.png");
		FileOutputStream out = new FileOutputStream(screenshot);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screenshot: " + screenshot);

		controller.pause();
		service.destroy();
		camera.close();
	}

	// as on a phone: the settings that it has, no reports of leaked resources
	static void phone(Application app) {
		CloseGuard.setEnabled(false);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
	}

	// the main looper runs, its clock going with the wall clock
	private static void run(double seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static float[] numbers(String list) {
		String[] s = list.split(",");
		float[] f = new float[s.length];
		for (int i = 0; i < s.length; i++) {
			f[i] = Float.parseFloat(s[i].trim());
		}
		return f;
	}

	// a touch of the fingers at xy (x, y of each) on the view, as the window hands it on
	static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// the shown view with that text or id, in the dialog on top first
	private View find(String text, int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text, id) : null;
		found = found != null ? found : find(activity.getWindow().getDecorView(), text, id);
		if (found == null) {
			throw new IllegalArgumentException("nothing on the screen shows " + (text != null ? text : "that id"));
		}
		return found;
	}

	private static View find(View v, String text, int id) {
		if (v.isShown() && (text == null ? v.getId() == id
				: v instanceof TextView && ((TextView) v).getText().toString().equals(text))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i));
		}
	}
}
