/*
 * Runs the app against a camera that streams 640x240 RGB565 frames and a tone, then checks the
 * frame in the renderer of view 4, the sound in an AudioTrack, the three display modes, the saved
 * photo and the touch gestures. No GL thread runs, so each test calls the renderer's surface and
 * draw methods itself with a GL10 that records its calls, and reads the drawn rectangle from that
 * record.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class VideoTest extends AppTest {
	@Test
	public void framesReachTheViewsRendererAndTheSoundReachesTheAudioTrack() throws Exception {
		AtomicInteger sound = new AtomicInteger();
		// Robolectric's data listeners are registered statically, so the finally block removes
		// this one to keep it from counting sound in later tests.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> sound.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			camera(2, false);
			startApp();
			assertTrue(waitFor(() -> vout(4).hasReceivedFrame && sound.get() > 0, 5000));
			assertEquals(640, vout(4).frameWidth);
			assertEquals(240, vout(4).frameHeight);
			byte[] first = vout(4).image;
			run(300);
			// The camera's colours change with its frame counter, so a later frame differs; the
			// check also needs each frame to arrive in a new array, since an array compared with
			// itself is equal.
			assertFalse(Arrays.equals(first, vout(4).image));

			// the renderer, as the GL thread runs it, draws the frame as a texture, best fit
			List<Object[]> calls = new ArrayList<>();
			GL10 gl = gl(calls);
			vout(4).onSurfaceCreated(gl, null);
			vout(4).onSurfaceChanged(gl, 480, 320);
			vout(4).onDrawFrame(gl);
			// The arguments follow the call name, so c[5], c[6] and c[8] are the width, height and
			// type of glTexSubImage2D.
			assertTrue(calls.stream().anyMatch(c -> c[0].equals("glTexSubImage2D") && c[5].equals(640) && c[6].equals(240)
					&& c[8].equals(GL10.GL_UNSIGNED_SHORT_5_6_5)));
			// Best fit of 640x240 in 480x320: scale min(480/640, 320/240) = 0.75 gives 480x180,
			// centred at y (320-180)/2 = 70, so 0,70 to 480,250.
			assertArrayEquals(new float[] { 0, 70, 480, 250 }, drawnRect(calls), 0.01f);

			// only the audio view's sound is played
			int before = sound.get();
			activity.playAudio(new byte[100], 100, 50, activity.mRenderManager.audioIdx + 1);
			assertEquals(before, sound.get());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void theModeButtonCyclesBestFitStretchedOriginalSize() throws Exception {
		camera(2, false);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		List<Object[]> calls = new ArrayList<>();
		GL10 gl = gl(calls);
		vout(4).onSurfaceChanged(gl, 480, 320);
		String[] texts = { "Streched", "Original size", "Best fit" };
		// Starting at best fit, the clicks go stretched, original size, best fit; original size
		// centres 640x240 at x (480-640)/2 = -80 and y (320-240)/2 = 40.
		float[][] rects = { { 0, 0, 480, 320 }, { -80, 40, 560, 280 }, { 0, 70, 480, 250 } };
		for (int i = 0; i < 3; i++) {
			click(R.id.buttonMode);
			assertEquals(texts[i], text(R.id.textViewInfo).getText().toString());
			vout(4).onDrawFrame(gl);
			assertArrayEquals(rects[i], drawnRect(calls), 0.01f);
		}
	}

	@Test
	public void thePhotoButtonSavesTheLatestFrameOnceOneHasArrived() throws Exception {
		startApp();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Icam");
		click(R.id.buttonPhoto);
		// With no frame yet, the click must save nothing; the folder may not even exist.
		assertFalse(dir.exists() && dir.list().length > 0);
		camera(2, false);
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		click(R.id.buttonPhoto);
		File[] photos = dir.listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().matches("PH\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
		byte[] jpeg = Files.readAllBytes(photos[0].toPath());
		Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(photo);
		assertEquals(640, photo.getWidth());
		assertEquals(240, photo.getHeight());
	}

	private void touch(int action, float... xy) {
		Start.touch(activity.mGLView[4], action, xy);
	}

	@Test
	public void dragsPanSetTheVolumeAndTheBrightnessAndAPinchZooms() throws Exception {
		camera(2, false);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		vout(4).onSurfaceChanged(gl(new ArrayList<>()), 480, 320);

		touch(MotionEvent.ACTION_DOWN, 200, 150);
		// A drag of +60, +20 pans x by -60; on release the offsets pass into lastxoff and lastyoff
		// and mxoffset returns to 0.
		touch(MotionEvent.ACTION_MOVE, 260, 170);
		assertEquals(-60, vout(4).mxoffset, 0.01f);
		touch(MotionEvent.ACTION_UP, 260, 170);
		assertEquals(-60, vout(4).lastxoff, 0.01f);
		assertEquals(20, vout(4).lastyoff, 0.01f);
		assertEquals(0, vout(4).mxoffset, 0.01f);

		AudioManager audio = app().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		touch(MotionEvent.ACTION_DOWN, 470, 300);
		// A 200 px upward drag at the right edge raises the volume from 4 by half the maximum,
		// capped at the maximum.
		touch(MotionEvent.ACTION_MOVE, 470, 100);
		touch(MotionEvent.ACTION_UP, 470, 100);
		assertEquals(Math.min(max, 4 + max / 2), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		float brightness = activity.getWindow().getAttributes().screenBrightness;
		touch(MotionEvent.ACTION_DOWN, 10, 300);
		touch(MotionEvent.ACTION_MOVE, 10, 200);
		touch(MotionEvent.ACTION_UP, 10, 200);
		// A 100 px upward drag at the left edge gives 128 * 0.003921569 + 0.2 ≈ 0.702, capped at
		// 1.
		assertEquals(Math.min(1, 128 * 0.003921569f + 0.2f), activity.getWindow().getAttributes().screenBrightness, 0.001f);
		assertTrue(activity.getWindow().getAttributes().screenBrightness != brightness);

		touch(MotionEvent.ACTION_DOWN, 200, 160);
		// The second finger is pointer index 1 in the action bits; the fingers go from 100 px to
		// 200 px apart, a ratio of 2, kept as zoomedscale once a finger lifts.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 160, 300, 160);
		touch(MotionEvent.ACTION_MOVE, 150, 160, 350, 160);
		assertEquals("Zoomed 200%", text(R.id.textViewInfo).getText().toString());
		assertEquals(3, vout(4).dispmode);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 160, 350, 160);
		assertEquals(2, vout(4).zoomedscale, 0.01f);
	}
}
