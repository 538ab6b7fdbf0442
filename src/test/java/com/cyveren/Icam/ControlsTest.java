/*
 * Exercises the options panel while one stub camera streams into the single view. The option
 * button shows and hides the panel. Each plus and minus button clamps its value, shows it and
 * sends it to the camera. Statistics shows a line for the view, and record writes raw frames to a
 * file while a timer runs.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Test;

import stubs.CameraStub;

public class ControlsTest extends AppTest {
	@Test
	public void optionShowsTheSettingsWithTheCamerasFlipMirrorAndTheStatisticAndExitButtons() throws Exception {
		CameraStub camera = camera(2, false);
		// Set before startApp so that the panel shows the value the camera reports.
		camera.flipmirror = 2;
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		int[] panel = { R.id.buttonResDec, R.id.buttonFrmrateInc, R.id.buttonFlipmirrorDec, R.id.textViewBitrate,
				R.id.buttonShowStatistic, R.id.buttonExit };
		click(R.id.buttonOption);
		for (int id : panel) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals("2", text(R.id.textViewFlipmirror).getText().toString());
		click(R.id.buttonOption);
		for (int id : panel) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	/**
	 * Clicks button the given number of times and returns the text then shown in textView.
	 */
	private String pressTimes(int button, int times, int textView) {
		for (int i = 0; i < times; i++) {
			click(button);
		}
		return text(textView).getText().toString();
	}

	@Test
	public void eachSettingMovesWithinItsBoundsAndIsSentToTheCamera() throws Exception {
		CameraStub camera = camera(2, false);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		// One press either way leaves Half VGA.
		assertEquals("Half VGA", pressTimes(R.id.buttonResInc, 1, R.id.textViewRes));
		assertEquals("Half VGA", pressTimes(R.id.buttonResDec, 1, R.id.textViewRes));
		// One press up gives 25, which is sent to the camera and saved as index 5.
		assertEquals("25", pressTimes(R.id.buttonFrmrateInc, 1, R.id.textViewFrmrate));
		assertTrue(waitFor(() -> camera.fps == 25, 2000));
		assertEquals(5, activity.getPreferences(Activity.MODE_PRIVATE).getInt("frmrateIndex", -1));
		// Three more presses stop at 30, the top; nine presses down stop at 3, which is saved as
		// index 0.
		assertEquals("30", pressTimes(R.id.buttonFrmrateInc, 3, R.id.textViewFrmrate));
		assertEquals("3", pressTimes(R.id.buttonFrmrateDec, 9, R.id.textViewFrmrate));
		assertEquals(0, activity.getPreferences(Activity.MODE_PRIVATE).getInt("frmrateIndex", -1));
		// Bitrate is clamped to 128..3072, and zoom and flip-mirror to 0..3, by pressing more
		// often than each range allows.
		assertEquals("3072", pressTimes(R.id.buttonBitrateInc, 3, R.id.textViewBitrate));
		assertEquals("128", pressTimes(R.id.buttonBitrateDec, 9, R.id.textViewBitrate));
		assertEquals("3", pressTimes(R.id.buttonZoomInc, 5, R.id.textViewZoom));
		assertEquals("0", pressTimes(R.id.buttonZoomDec, 5, R.id.textViewZoom));
		assertEquals("3", pressTimes(R.id.buttonFlipmirrorInc, 5, R.id.textViewFlipmirror));
		assertTrue(waitFor(() -> camera.flipmirror == 3, 2000));
		assertEquals("0", pressTimes(R.id.buttonFlipmirrorDec, 5, R.id.textViewFlipmirror));
		// Only the last values have to reach the camera.
		assertTrue(waitFor(() -> camera.fps == 3 && camera.flipmirror == 0, 2000));
	}

	@Test
	public void statisticShowsTheViewsStatisticsLineEverySecond() throws Exception {
		camera(2, false);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		click(R.id.buttonOption);
		click(R.id.buttonShowStatistic);
		assertEquals(View.VISIBLE, text(R.id.textViewInfo).getVisibility());
		// E.g. "640x240 25 fps 800 kbps": the stub's frame size, then the frame rate and the bit
		// rate.
		assertTrue(waitFor(() -> text(R.id.textViewInfo).getText().toString().matches("640x240 \\d+ fps \\d+ kbps"), 4000));
		click(R.id.buttonShowStatistic);
		assertEquals(View.INVISIBLE, text(R.id.textViewInfo).getVisibility());
	}

	@Test
	public void recordWritesTheFramesToAFileWithTheRecMarkAndRunningTimeUntilPressedAgain() throws Exception {
		camera(2, false);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		click(R.id.buttonRecord);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonrecLogo).getVisibility());
		assertEquals("00:00:00", text(R.id.rectime).getText().toString());
		// The running time counts whole seconds from 00:00:00.
		assertTrue(waitFor(() -> text(R.id.rectime).getText().toString().equals("00:00:02"), 3500));
		click(R.id.buttonRecord);
		assertEquals(View.GONE, activity.findViewById(R.id.buttonrecLogo).getVisibility());
		File[] videos = new File(Environment.getExternalStorageDirectory(), "DCIM/Icam").listFiles();
		assertEquals(1, videos.length);
		// Named VD, then the date and time with dashes and an underscore, then .avi.
		assertTrue(videos[0].getName().matches("VD\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.avi"));
		// The file holds whole 640x240 RGB565 frames of 307200 bytes each, at least 10 of them in
		// about two seconds.
		long frames = videos[0].length() / (640 * 240 * 2);
		assertEquals(0, videos[0].length() % (640 * 240 * 2));
		assertTrue("frames: " + frames, frames >= 10);
		// The test also expects a start of OV780wifi to have been requested.
		assertEquals(OV780wifi.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
