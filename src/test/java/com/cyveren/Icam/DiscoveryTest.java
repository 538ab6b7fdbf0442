/*
 * Checks discovery. Cameras heard through their beacons fill devinfo with their MAC, address and
 * stored name, and the first camera plays in the single view. A camera that goes silent is removed
 * and the others close up, and the beacon's logged-in flag reaches devinfo.
 */
package com.cyveren.Icam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import stubs.CameraStub;

public class DiscoveryTest extends AppTest {
	@Test
	public void camerasHeardAreListedWithTheirNamesTheFirstPlaysAndASilentOneDrops() throws Exception {
		camera(2, false);
		CameraStub second = camera(3, false);
		startApp();
		// A name stored for a MAC is shown in place of the MAC.
		activity.InsertValue(mac(3), "Porch");
		// The count is one less than the number of cameras heard: two give 1, eight give 7.
		assertTrue(waitFor(() -> activity.presentTotalCameraNum == 1, 5000));
		assertEquals(new HashSet<>(Arrays.asList(mac(2), mac(3))),
				new HashSet<>(Arrays.asList(OV780wifi.devinfo[0].strMAC, OV780wifi.devinfo[1].strMAC)));
		// The slot order of the two cameras is not fixed, so the slot is found by MAC.
		int porch = OV780wifi.devinfo[0].strMAC.equals(mac(3)) ? 0 : 1;
		assertTrue(waitFor(() -> "Porch".equals(activity.touchView1.textview[porch].getText().toString()), 3000));
		assertEquals("127.0.0.3:1000", OV780wifi.devinfo[porch].ipaddr);
		assertEquals(mac(2), activity.touchView1.textview[1 - porch].getText().toString());
		assertTrue(waitFor(() -> vout(4).hasReceivedFrame, 5000));

		second.close();
		// A silent camera can take up to 15 seconds to drop; the remaining one then sits in slot
		// 0.
		assertTrue(waitFor(() -> activity.presentTotalCameraNum == 0, 15000));
		assertEquals(mac(2), OV780wifi.devinfo[0].strMAC);
		assertNull(OV780wifi.devinfo[1].ipaddr);
	}

	@Test
	public void aSilentCameraDropsFromAFullList() throws Exception {
		// Cameras 2 to 9 fill all eight slots.
		for (int n = 2; n <= 9; n++) {
			camera(n, false);
		}
		startApp();
		assertTrue(waitFor(() -> activity.presentTotalCameraNum == 7, 5000));
		cameras.get(7).close();
		assertTrue(waitFor(() -> activity.presentTotalCameraNum == 6, 15000));
		assertNull(OV780wifi.devinfo[7].ipaddr);
	}

	@Test
	public void aBeaconsLoggedInFlagReachesTheList() throws Exception {
		CameraStub camera = camera(2, false);
		camera.loggedIn = true;
		startApp();
		assertTrue(waitFor(() -> OV780wifi.devinfo[0].bDevLogin, 5000));
		camera.loggedIn = false;
		assertTrue(waitFor(() -> !OV780wifi.devinfo[0].bDevLogin, 3000));
	}
}
