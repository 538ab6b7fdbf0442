/*
 * Renders one video view with OpenGL ES 1.x. Other threads store the latest RGB565 frame and its
 * size in image, frameWidth and frameHeight, set hasReceivedFrame, and adjust the display mode,
 * zoom and pan fields; the GL thread reads them in onDrawFrame. The first draw after mustInit
 * allocates a power-of-two texture and its texture coordinates. Each draw then uploads the frame
 * into that texture, and placeFrame recomputes the screen quad when chgdispmode is set or a pan is
 * under way.
 */
package com.cyveren.Icam;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// draws the latest frame (RGB565, as the native library delivers it) of one view as a texture
public class Vout implements GLSurfaceView.Renderer {
	public int frameWidth;
	public int frameHeight;
	public byte[] image;
	/**
	 * While true, the next draw reallocates the texture and recomputes its coordinates from the
	 * current frame size.
	 */
	public boolean mustInit = true;
	public boolean hasReceivedFrame = false;

	// 0 best fit, 1 stretched, 2 original size, 3 zoomed
	public int dispmode = 0;
	/**
	 * While true, the next draw recomputes the screen rectangle through placeFrame.
	 */
	public boolean chgdispmode = true;
	public float zoomscale = 1.0f;
	public float zoomedscale = 1.0f;
	public float bestRatio = 1.0f;

	/**
	 * placeFrame subtracts lastxoff + mxoffset, and the matching y pair, from the centred
	 * position.
	 */
	public float mxoffset, myoffset;
	public float lastxoff, lastyoff;
	public boolean IsPan = false;

	public int surfaceWidth;
	public int surfaceHeight;

	private final int[] texture = new int[1];
	private int texWidth, texHeight;
	/**
	 * Direct, native-order buffers, as the GL pointer calls need; each holds four x,y pairs.
	 */
	private final FloatBuffer vertices = floatBuffer(8);
	private final FloatBuffer texCoords = floatBuffer(8);

	public Vout(Context context) {
	}

	private static FloatBuffer floatBuffer(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glGenTextures(1, texture, 0);
		// A new surface comes with a new GL context, so the texture storage has to be allocated
		// again.
		mustInit = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit per pixel with the origin at the bottom left, so placeFrame works in pixels.
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		chgdispmode = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// Read once, so the checks and the upload use the same array.
		byte[] frame = image;
		int w = frameWidth, h = frameHeight;
		// Two bytes per RGB565 pixel: a 640x240 frame needs at least 307200 bytes, otherwise
		// nothing is drawn this time.
		if (!hasReceivedFrame || frame == null || w <= 0 || h <= 0 || frame.length < w * h * 2) {
			return;
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		if (mustInit) {
			// GLES 1.x wants power-of-two textures: the frame fills the lower left part
			for (texWidth = 1; texWidth < w; texWidth <<= 1) {
			}
			// Together with the loop above, this rounds each side up to a power of two, e.g.
			// 640x240 gets a 1024x256 texture.
			for (texHeight = 1; texHeight < h; texHeight <<= 1) {
			}
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, texWidth, texHeight, 0, GL10.GL_RGB,
					GL10.GL_UNSIGNED_SHORT_5_6_5, null);
			// rows go top down: the first row takes the top of the quad
			float s = (float) w / texWidth, t = (float) h / texHeight;
			// s and t are the used fraction of the texture, 640/1024 = 0.625 and 240/256 = 0.9375;
			// the quad's bottom corners take t and its top corners take 0.
			texCoords.put(new float[] { 0, t, s, t, 0, 0, s, 0 }).position(0);
			mustInit = false;
			chgdispmode = true;
		}
		// Only the w by h corner is replaced each frame, and s and t keep the sampling inside it.
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, w, h, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5,
				ByteBuffer.wrap(frame, 0, w * h * 2));
		// While panning, the offsets change without a flag, so the quad is rebuilt on every frame.
		if (chgdispmode || IsPan) {
			placeFrame(w, h);
			chgdispmode = false;
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	// the rectangle of the frame on the surface, after the display mode, the zoom and the pan
	private void placeFrame(int w, int h) {
		// E.g. a 1280x720 surface and a 640x240 frame give min(2, 3) = 2, so best fit draws the
		// frame at 1280x480.
		bestRatio = Math.min((float) surfaceWidth / w, (float) surfaceHeight / h);
		// Any mode other than zoomed resets both zoom factors, so zooming starts over at 1.
		if (dispmode != 3) {
			zoomedscale = 1.0f;
			zoomscale = 1.0f;
		}
		float dw, dh;
		switch (dispmode) {
		case 1:
			dw = surfaceWidth;
			dh = surfaceHeight;
			break;
		case 2:
			dw = w;
			dh = h;
			break;
		case 3:
			dw = w * zoomedscale * zoomscale;
			dh = h * zoomedscale * zoomscale;
			break;
		default:
			dw = w * bestRatio;
			dh = h * bestRatio;
			break;
		}
		// a drag to the right (mxoffset < 0) moves the frame right, a drag down moves it down
		float x = (surfaceWidth - dw) / 2 - (lastxoff + mxoffset);
		float y = (surfaceHeight - dh) / 2 - (lastyoff + myoffset);
		vertices.put(new float[] { x, y, x + dw, y, x, y + dh, x + dw, y + dh }).position(0);
	}
}
