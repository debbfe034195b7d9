/*
 * Drives a connected session end to end: each test connects to the paired box through connect,
 * acts through the activity's views or options menu, then checks the widgets and what the box
 * recorded in received, taken and relays. The box answers on its own thread, so every wait goes
 * through answered or waitFor. The first entry of received and taken is always the op 40 hello
 * sent on connecting, so later commands start at index 1.
 */
package com.draletro.prog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import com.draletro.stubs.AppStart;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** What the app does with the relay box once it is connected. */
public class ConnectedTest extends PhoneTest {

	@Test
	public void connectSendsTheHelloAndShowsTheDeviceWithItsNamedRows() throws Exception {
		// The first line is the device name shown, then one line per relay; the empty second name
		// is what hides row 2 below.
		save(ADDRESS + ".mbx", "Garden", "Pump", "", "3", "4", "5", "6", "7", "8");
		connect("Garden");
		assertEquals(Arrays.asList("AT+40IWAF83D2CC"), box.taken);
		assertEquals(app.getString(R.string.device) + "Garden", ((TextView) app.findViewById(R.id.showaddr)).getText().toString());
		assertEquals(View.VISIBLE, app.findViewById(R.id.tableRow1).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.tableRow2).getVisibility());
	}

	@Test
	public void anUnreachableDeviceIsReportedAndBluetoothIsAskedForAgain() {
		// No RelayBox is made for this address, so the socket's connect finds nothing in range and
		// throws.
		AppStart.pair("00:12:6F:00:00:09", "MOBOTRONIX 09");
		launch();
		devices().performItemClick(null, position("MOBOTRONIX 09"), 0);
		waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivityForResult() != null);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Shadows.shadowOf(app).getNextStartedActivityForResult().intent.getAction());
		assertEquals(app.getString(R.string.dev_notfound), ShadowToast.getTextOfLatestToast());
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void statusLinesSetTheTogglesAndTheNextRollingCode() {
		// 0x85 sets bits 0, 2 and 7, so relays 1, 3 and 8 start on.
		box.relays = 0x85;
		connect(NAME);
		for (int relay = 1; relay <= 8; relay++) {
			// Relay r is checked exactly when bit r - 1 is set, e.g. relay 3 from 0x85 >> 2 & 1 =
			// 1.
			assertEquals("relay " + relay, (0x85 >> (relay - 1) & 1) == 1, toggle(relay).isChecked());
		}
		answered(() -> toggle(3).performClick());
		assertEquals(0x81, box.relays);
	}

	@Test
	public void aToggleSwitchesItsRelayOnAndOff() {
		connect(NAME);
		answered(() -> toggle(2).performClick());
		assertEquals(0x02, box.relays);
		answered(() -> toggle(2).performClick());
		assertEquals(0, box.relays);
		// Index 0 is the hello, so the on line for relay 2 is at 1 and its off line at 2.
		assertTrue(box.received.get(1).startsWith("AT+12IW"));
		assertTrue(box.received.get(2).startsWith("AT+22IW"));
	}

	@Test
	public void aNameButtonPulsesItsRelay() {
		connect(NAME);
		app.findViewById(R.id.button83).performClick();
		assertTrue(toggle(3).isPressed());
		// The two taken lines are the hello and the op 3 pulse; the box sets the bit, reports,
		// clears it and reports again, so the toggle ends unchecked.
		waitFor(() -> box.taken.size() == 2 && !toggle(3).isPressed() && !toggle(3).isChecked());
		assertTrue(box.taken.get(1).startsWith("AT+33IW"));
	}

	@Test
	public void resetSendsAllOffTwice() {
		box.relays = 0x80;
		connect(NAME);
		assertTrue(toggle(8).isChecked());
		app.findViewById(R.id.resetButtons).performClick();
		// The three received lines are the hello and two all-off lines, and the next assertions
		// require both all-off lines to be the same text.
		waitFor(() -> box.received.size() == 3 && !toggle(8).isChecked());
		assertTrue(box.received.get(1).startsWith("AT+00IW"));
		assertEquals(box.received.get(1), box.received.get(2));
		assertEquals(0, box.relays);
	}

	@Test
	public void quitClosesTheApp() {
		connect(NAME);
		app.findViewById(R.id.toggleConnect).performClick();
		waitFor(() -> app.isFinishing());
	}

	@Test
	public void changeDeviceClearsTheTogglesAndShowsTheList() {
		box.relays = 0x81;
		connect(NAME);
		menu(R.id.dev_change);
		for (int relay = 1; relay <= 8; relay++) {
			assertFalse(toggle(relay).isChecked());
		}
		assertTrue(shown().isShowing());
		assertEquals(0, position(NAME));
	}

	@Test
	public void configureBluetoothSendsTheNewCodeAndPinThenCloses() throws Exception {
		connect(NAME);
		menu(R.id.conf_bt);
		Dialog cancelled = shown();
		click(cancelled, R.id.CANCEL);
		assertFalse(cancelled.isShowing());

		menu(R.id.conf_bt);
		type(shown(), R.id.secureCode, "87654321");
		type(shown(), R.id.BtPin, "4321");
		click(shown(), R.id.SAVE);
		// The two taken lines are the hello and the op 88 line, whose code holds the rolling code,
		// the eight-character secure code and then the PIN.
		waitFor(() -> box.taken.size() == 2 && app.isFinishing());
		assertEquals("87654321", box.secureCode);
		assertEquals("4321", box.pin);
		assertEquals(Arrays.asList("87654321", "4321"), read(ADDRESS + ".bt"));
	}

	@Test
	public void theTimerSwitchesARelayOnForItsSeconds() {
		connect(NAME);
		// A long press on relay 2's name button opens the timer dialog for that relay.
		app.findViewById(R.id.button82).performLongClick();
		type(shown(), R.id.timervalue, "1");
		click(shown(), R.id.SAVE);
		final Dialog progress = shown();
		assertTrue(progress instanceof CustomProgressDialog);
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
		// The taken lines are the hello, the on line for relay 2 and, after its one second, the
		// off line.
		assertEquals(3, box.taken.size());
		assertTrue(box.taken.get(1).startsWith("AT+12IW"));
		assertTrue(box.taken.get(2).startsWith("AT+22IW"));
		assertEquals(0, box.relays);
	}

	@Test
	public void theTimerWithoutSecondsSendsNothing() {
		connect(NAME);
		app.findViewById(R.id.button82).performLongClick();
		Dialog timer = shown();
		click(timer, R.id.SAVE);
		assertFalse(timer.isShowing());
		assertFalse(toggle(2).isChecked());
		app.findViewById(R.id.button82).performLongClick();
		timer = shown();
		click(timer, R.id.CANCEL);
		assertFalse(timer.isShowing());
		// Only the hello reached the box, so neither Save nor Cancel sent a line.
		assertEquals(1, box.received.size());
	}
}
