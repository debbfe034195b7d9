/*
 * Covers launch up to choosing a device: the device list and its names, a phone without Bluetooth,
 * and Bluetooth switched off and then enabled through the request's result.
 */
package com.draletro.prog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;

import com.draletro.stubs.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The start and the device list. */
public class StartTest extends PhoneTest {

	@Test
	public void listShowsThePairedBoxesUnderTheirSavedNames() throws Exception {
		AppStart.pair("00:12:6F:00:00:02", "MOBOTRONIX 02");
		// The Headset is paired too, yet the list checked below leaves it out.
		AppStart.pair("00:12:6F:00:00:03", "Headset");
		// The saved .mbx name takes the place of the box's Bluetooth name in the list.
		save("00:12:6F:00:00:02.mbx", "Garage", "1", "2", "3", "4", "5", "6", "7", "8");
		launch();

		assertEquals(app.getString(R.string.dev_select), shadowOf(shown()).getTitle());
		List<String> names = entries();
		// Sorted first, since the test does not rely on the list's order.
		Collections.sort(names);
		assertEquals(Arrays.asList("Garage", NAME), names);

		click(shown(), R.id.dialogQuit);
		waitFor(() -> app.isFinishing());
	}

	@Test
	public void withoutBluetoothTheAppSaysSoAndCloses() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launch();
		assertEquals(app.getString(R.string.no_bt), ShadowToast.getTextOfLatestToast());
		assertTrue(app.isFinishing());
	}

	@Test
	public void withBluetoothOffItAsksToEnableItThenShowsTheListAgain() {
		shadowOf(adapter).setEnabled(false);
		launch();
		IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		Dialog first = shown();

		shadowOf(adapter).setEnabled(true);
		// Handing RESULT_OK back closes the first list and shows a new one that holds the box.
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertFalse(first.isShowing());
		assertNotSame(first, shown());
		assertTrue(shown().isShowing());
		assertEquals(0, position(NAME));
	}
}
