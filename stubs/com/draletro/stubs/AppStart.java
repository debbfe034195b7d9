/*
 * The start: does the phone's part under Robolectric, the app's host here. It switches Bluetooth
 * on, pairs one relay box stand-in, opens the app from its launcher entry and prints what the
 * screen shows. Run it with the README's start command; the test run leaves it out.
 */
package com.draletro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.draletro.prog.MbxRc1Activity;
import com.draletro.prog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Pairs a device as the phone's Bluetooth settings would. */
	public static void pair(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setCreatedBond(true);
		device.createBond();
		// Pairing here only adds the device to the shadow adapter's bonded set, with none of a
		// real phone's pairing request or PIN exchange.
		Set<BluetoothDevice> paired = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		paired.add(device);
		shadowOf(adapter).setBondedDevices(paired);
	}

	/** Opens the app as the launcher does. */
	public static ActivityController<MbxRc1Activity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(MbxRc1Activity.class, intent).setup();
	}

	@Test
	public void start() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		new RelayBox("00:12:6F:00:00:01");
		pair("00:12:6F:00:00:01", "MOBOTRONIX 01");
		Activity app = launch().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println(app.getTitle() + " shows: " + shadowOf(dialog).getTitle());
		ListAdapter devices = ((ListView) dialog.findViewById(R.id.ListView01)).getAdapter();
		for (int i = 0; i < devices.getCount(); i++) {
			System.out.println("  " + devices.getItem(i));
		}
	}
}
