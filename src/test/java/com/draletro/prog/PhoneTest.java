/*
 * Gives every test the same phone: before each test Bluetooth is switched on and the box at
 * ADDRESS is paired, and a new RelayBox answers at that address. Tests launch the app either
 * directly or lazily through connect, act through the view helpers and synchronise through
 * waitFor, which is what runs the main looper. Any activity launched is taken down after its test.
 */
package com.draletro.prog;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.draletro.stubs.AppStart;
import com.draletro.stubs.RelayBox;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: a phone with Bluetooth on and one relay box paired, and the user's hands. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	static final String ADDRESS = "00:12:6F:00:00:01";
	static final String NAME = "MOBOTRONIX 01";

	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * JUnit makes a new instance per test, so each test gets a box that registers itself by
	 * address and replaces the previous test's box.
	 */
	final RelayBox box = new RelayBox(ADDRESS);
	ActivityController<MbxRc1Activity> controller;
	MbxRc1Activity app;

	@Before
	public void pairTheBox() {
		shadowOf(adapter).setEnabled(true);
		AppStart.pair(ADDRESS, NAME);
	}

	@After
	public void closeTheApp() {
		// Tests that never launch leave controller null, so there is nothing to take down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	void launch() {
		controller = AppStart.launch();
		app = controller.get();
	}

	static Dialog shown() {
		return ShadowDialog.getLatestDialog();
	}

	static ListView devices() {
		return (ListView) shown().findViewById(R.id.ListView01);
	}

	static List<String> entries() {
		ListAdapter adapter = devices().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add((String) adapter.getItem(i));
		}
		return names;
	}

	static int position(String shownName) {
		// indexOf gives -1 for a missing name, which the assertion turns into a failure.
		int position = entries().indexOf(shownName);
		assertTrue(shownName + " is not in the device list", position >= 0);
		return position;
	}

	/** Taps a device in the list and waits until it is connected and the box has answered. */
	void connect(final String shownName) {
		if (app == null) {
			launch();
		}
		// Kept before the tap, since shown() may return a newer dialog afterwards.
		final Dialog list = shown();
		answered(() -> devices().performItemClick(null, position(shownName), 0));
		waitFor(() -> !list.isShowing());
	}

	/** Does what the user does, then waits for the box's status line (it releases toggle 1). */
	void answered(Runnable action) {
		final ToggleButton first = toggle(1);
		// The flag is raised before the action runs, so a status line that arrives early still
		// finds it up to clear.
		first.setPressed(true);
		action.run();
		waitFor(() -> !first.isPressed());
	}

	ToggleButton toggle(int relay) {
		int[] ids = { R.id.toggleButton1, R.id.toggleButton2, R.id.toggleButton3, R.id.toggleButton4,
				R.id.toggleButton5, R.id.toggleButton6, R.id.toggleButton7, R.id.toggleButton8 };
		// Relays 1 to 8 map to indexes 0 to 7; any other number throws.
		return (ToggleButton) app.findViewById(ids[relay - 1]);
	}

	void menu(int item) {
		RoboMenu menu = new RoboMenu(app);
		// The menu is filled through onCreateOptionsMenu first, so findItem can return the item to
		// select.
		assertTrue(app.onCreateOptionsMenu(menu));
		app.onOptionsItemSelected(menu.findItem(item));
	}

	static void type(Dialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	static void click(Dialog dialog, int button) {
		// performClick returns true only when a click listener is set, so a button without one
		// fails here.
		assertTrue(dialog.findViewById(button).performClick());
	}

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static void save(String name, String... lines) throws IOException {
		FileWriter out = new FileWriter(file(name));
		for (String line : lines) {
			out.write(line + "\n");
		}
		out.close();
	}

	static List<String> read(String name) throws IOException {
		return Files.readAllLines(file(name).toPath());
	}

	/** Runs the main looper until done, for ten seconds at the most. */
	static void waitFor(BooleanSupplier done) {
		// Each round idles the main looper so posted work runs, checks done, then sleeps 10 ms for
		// the box's thread; after 10 s fail throws and ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}
}
