/*
 * Each test opens the setup dialog by calling the device list's long-click listener for the paired
 * box, then drives its sub-dialogs and checks the files in the app's files directory, the main
 * screen and the list shown once the setup closes.
 */
package com.draletro.prog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

/** The device setup, opened by a long press in the device list. */
public class SetupTest extends PhoneTest {

	Dialog setup() {
		launch();
		// The listener is called directly, with a null view and the box's list position.
		devices().getOnItemLongClickListener().onItemLongClick(devices(), null, position(NAME), 0);
		return shown();
	}

	@Test
	public void setupShowsTheAddressAndCancelReturnsToTheList() {
		Dialog setup = setup();
		assertEquals("ID: (" + ADDRESS + ")", ((TextView) setup.findViewById(R.id.btaddr)).getText().toString());
		click(setup, R.id.CANCEL);
		assertFalse(setup.isShowing());
		assertTrue(shown().isShowing());
		assertEquals(0, position(NAME));
	}

	@Test
	public void renameSavesTheNamesAndShowsThem() throws Exception {
		Dialog setup = setup();
		click(setup, R.id.confDialog);
		Dialog names = shown();
		type(names, R.id.deviceName, "Garden");
		type(names, R.id.sw1Name, "Pump");
		type(names, R.id.sw2Name, "");
		click(names, R.id.SAVE);

		// Fields left as they were save their "Switch n" texts, while the emptied second name
		// saves an empty line.
		assertEquals(Arrays.asList("Garden", "Pump", "", "Switch 3", "Switch 4", "Switch 5", "Switch 6", "Switch 7", "Switch 8"),
				read(ADDRESS + ".mbx"));
		// button8 shows the first relay's name, and the empty second name hides tableRow2.
		assertEquals("Pump", ((Button) app.findViewById(R.id.button8)).getText().toString());
		assertEquals(View.GONE, app.findViewById(R.id.tableRow2).getVisibility());
		click(setup, R.id.CANCEL);
		assertEquals(0, position("Garden"));
	}

	@Test
	public void theSecureCodeIsSavedAndRollsTheNextCodes() throws Exception {
		Dialog setup = setup();
		click(setup, R.id.confSec);
		type(shown(), R.id.secureCode, "87654321");
		click(shown(), R.id.SAVE);
		assertEquals("87654321", read(ADDRESS + ".bt").get(0));

		// The box keeps its own code, so it is given the new one to match the app.
		box.secureCode = "87654321";
		click(setup, R.id.CANCEL);
		connect(NAME);
		answered(() -> toggle(1).performClick());
		// The toggle is taken only if the app rolled its code from the new secure code.
		assertEquals(1, box.relays);
	}

	@Test
	public void deleteUnpairsTheDeviceAndRemovesItsFilesOnlyWhenConfirmed() throws Exception {
		save(ADDRESS + ".mbx", NAME, "1", "2", "3", "4", "5", "6", "7", "8");
		save(ADDRESS + ".bt", "87654321", "1234");
		Dialog setup = setup();
		click(setup, R.id.confDelAll);
		click(shown(), R.id.CANCEL);
		assertTrue(file(ADDRESS + ".mbx").exists());
		assertTrue(file(ADDRESS + ".bt").exists());

		click(setup, R.id.confDelAll);
		click(shown(), R.id.DELETE);
		// Confirming unpairs the box and removes both files before the device list comes back.
		assertEquals(BluetoothDevice.BOND_NONE, adapter.getRemoteDevice(ADDRESS).getBondState());
		assertFalse(file(ADDRESS + ".mbx").exists());
		assertFalse(file(ADDRESS + ".bt").exists());
		assertFalse(setup.isShowing());
		assertTrue(shown().isShowing());
		assertNotNull(devices());
	}
}
