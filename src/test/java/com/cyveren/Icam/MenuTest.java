/*
 * Checks the options menu dialogs against one stub camera: item 0 changes the SSID, item 5 the
 * channel, and item 3 edits the names stored per MAC. A valid SSID or channel is sent to the
 * camera, followed by the restart toast and a new start of OV780wifi.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.CameraStub;

public class MenuTest extends AppTest {
	/**
	 * A successful change ends with the restart toast and a new start of OV780wifi.
	 */
	private void restarted() {
		assertTrue(ShadowToast.showedToast("Restart Camera  OK!"));
		assertEquals(OV780wifi.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeSsidChecksTheNameSavesItSendsItAndRestartsTheCamera() throws Exception {
		CameraStub camera = camera(2, false);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		// "my camera" is refused and nothing is sent; "Cam_2" is then sent, saved in the
		// preferences and followed by a restart.
		menu(0, "my camera", R.id.editSSID);
		assertTrue(ShadowToast.showedToast("Error!SSID is not matched"));
		assertNull(camera.ssid);

		menu(0, "Cam_2", R.id.editSSID);
		assertEquals("Cam_2", camera.ssid);
		assertEquals("Cam_2", activity.getPreferences(Activity.MODE_PRIVATE).getString("SSID", null));
		assertTrue(ShadowToast.showedToast("Change SSID OK!"));
		restarted();
	}

	@Test
	public void setCameraChannelShowsTheChannelAndSendsOneFrom1To13() throws Exception {
		CameraStub camera = camera(2, false);
		startApp();
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));
		// The dialog opens with the camera's channel, 6; then 14 is refused and 11 is sent.
		shadowOf(activity).clickMenuItem(5);
		assertEquals("6", ((TextView) dialog().findViewById(R.id.editChannel_ChangeChannel)).getText().toString());
		menu(5, "14", R.id.editChannel_ChangeChannel);
		assertTrue(ShadowToast.showedToast("Error!Channel string is not matched"));
		assertEquals(6, camera.channel);
		menu(5, "11", R.id.editChannel_ChangeChannel);
		assertEquals(11, camera.channel);
		restarted();
	}

	/**
	 * Depth-first search for the first ListView under v, or null if there is none.
	 */
	private static ListView find(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Opens item 3, expects the one camera in its list, opens that entry, checks the MAC shown,
	 * types name and presses button.
	 */
	private void editName(int button, String name) {
		shadowOf(activity).clickMenuItem(3);
		ListView list = find(dialog().getWindow().getDecorView());
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(mac(2), ((TextView) dialog().findViewById(R.id.tvMac)).getText().toString());
		((EditText) dialog().findViewById(R.id.editName)).setText(name);
		dialog().findViewById(button).performClick();
	}

	@Test
	public void editCameraNameListsTheCamerasAndSavesOrDeletesAName() throws Exception {
		camera(2, false);
		startApp();
		assertTrue(waitFor(() -> OV780wifi.devinfo[0].ipaddr != null, 5000));
		editName(R.id.btnSave_CamName, "Garage");
		// "Garage" is stored for the MAC and appears in slot 0's label.
		assertEquals("Garage", activity.SearchValue(mac(2)));
		assertTrue(waitFor(() -> "Garage".equals(activity.touchView1.textview[0].getText().toString()), 3000));
		// Delete with an empty name leaves no row in CamTable.
		editName(R.id.btnDelete_CamName, "");
		assertEquals(0, activity.mSQLiteDatabase.rawQuery("SELECT * FROM CamTable", null).getCount());
	}
}
