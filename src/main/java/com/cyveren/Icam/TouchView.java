/*
 * Builds a vertical column of eight rows, each a button with a label beside it. While the view is
 * attached to a window, a runnable reposts itself every second and copies the state of
 * OV780wifi.devinfo into the rows. The view only reads that shared static array and expects it,
 * when set, to hold at least SLOTS entries.
 */
package com.cyveren.Icam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

// the camera list: 8 slots, each a button that plays its camera (OV780wifi.devinfo[i].button) and its label
public class TouchView extends LinearLayout {
	static final int SLOTS = 8;
	final Button[] button = new Button[SLOTS];
	final TextView[] textview = new TextView[SLOTS];
	private final Drawable[] emptyBackground = new Drawable[SLOTS];

	public TouchView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// RelativeLayout params with CENTER_VERTICAL take effect only when the parent is a
		// RelativeLayout.
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		setLayoutParams(lp);
		float dp = context.getResources().getDisplayMetrics().density;
		for (int i = 0; i < SLOTS; i++) {
			LinearLayout slot = new LinearLayout(context);
			slot.setGravity(Gravity.CENTER_VERTICAL);
			button[i] = new Button(context);
			button[i].setText("CAM" + (i + 1));
			button[i].setTextColor(Color.WHITE);
			button[i].setTextSize(12);
			button[i].setPadding(0, 0, 0, 0);
			// Sizes in dp are scaled by the display density, e.g. 56 dp at density 2 gives 112
			// pixels.
			button[i].setLayoutParams(new LinearLayout.LayoutParams((int) (56 * dp), (int) (36 * dp)));
			// Kept so that an emptied slot can go back to the button's default look.
			emptyBackground[i] = button[i].getBackground();
			textview[i] = new TextView(context);
			textview[i].setTextColor(Color.WHITE);
			slot.addView(button[i]);
			slot.addView(textview[i]);
			addView(slot);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Posting on attach and removing on detach keeps one refresh loop per attachment and stops
		// it when the view leaves the window.
		post(refresh);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(refresh);
		super.onDetachedFromWindow();
	}

	// each second, as the status of the activity: each slot shows its camera, the name, else the MAC, and
	// its state on the button
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			showCameras();
			postDelayed(this, 1000);
		}
	};

	void showCameras() {
		OV780wifi.DevInfo[] devinfo = OV780wifi.devinfo;
		// A null array skips the whole pass; the next tick tries again.
		for (int i = 0; devinfo != null && i < SLOTS; i++) {
			OV780wifi.DevInfo d = devinfo[i];
			String label = "";
			if (d.ipaddr == null) {
				button[i].setBackground(emptyBackground[i]);
			} else {
				// The literal text "null" counts as no name, so the MAC is shown instead.
				label = (d.name != null && !d.name.equals("null")) ? d.name : d.strMAC;
				if (d.IsOnRender) {
					button[i].setBackgroundResource(d.bDevLogin ? R.drawable.cam_focus_login : R.drawable.cam_focus);
				} else {
					button[i].setBackgroundResource(d.bDevLogin ? R.drawable.cam_login : R.drawable.cam_pon);
				}
			}
			// Setting the text only when it changes keeps an unchanged label from firing text
			// watchers every second.
			if (!label.equals(textview[i].getText().toString())) {
				textview[i].setText(label);
			}
		}
	}
}
