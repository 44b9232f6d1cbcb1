/*
 * Robolectric tests that connect to the unit through Screens, act on rows and dialogs of the
 * Configuration page, and then check the bytes the unit received for a characteristic and the text
 * the row shows afterwards. They cover the friendly-name check, the unit time and developer mode
 * writes, the JBus and odometer controls that rewrite the whole JBus record, and the save-status
 * banner.
 */
package com.calvirix.bluelinkadmin;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableTextCharacteristicDescription;

import bluelinkunit.BlueLinkUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Configuration page's edits reach the unit, and the save status shows. */
@RunWith(RobolectricTestRunner.class)
public class ConfigEditTest extends Screens {
	/**
	 * The unit's last write under each UUID is read back through unit.received, which gives null
	 * when nothing was written.
	 */
	static final String FRIENDLY_NAME_UUID = "00000101-86d6-11e5-af63-feff819cdc9f";
	static final String UNIT_TIME_UUID = "00000301-86d6-11e5-af63-feff819cdc9f";
	static final String DEVELOPER_MODE_UUID = "00000201-86d6-11e5-af63-feff819cdc9f";

	@Test
	public void friendlyNameTakesOnlyAlphanumericNames() {
		connect();
		AlertDialog dialog = tapConfig(FRIENDLY_NAME);
		assertEquals("bluelink42", input(dialog).getText().toString());
		// Both an empty name and one with a hyphen and '!' keep the dialog open with the error and
		// write nothing.
		for (String refused : new String[]{"", "truck-7!"}) {
			input(dialog).setText(refused);
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			assertTrue(dialog.isShowing());
			assertEquals("Friendly name must be Alphanumeric letters only.", input(dialog).getError().toString());
			assertNull(unit.received(FRIENDLY_NAME_UUID));
		}
		// A space and capitals are accepted, and the written name comes out lowercased with the
		// space removed: 'Truck 07' becomes 'truck07'.
		input(dialog).setText("Truck 07");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals("truck07", new String(unit.received(FRIENDLY_NAME_UUID)));
		assertEquals("Friendly name extension\ntruck07\nEdit\n", shown(R.id.listViewConfig, FRIENDLY_NAME));

		// a plain text row's dialog has its Save button
		EditableTextCharacteristicDescription text = new EditableTextCharacteristicDescription("Text", 1);
		// A description built by the test and bound by hand to the friendly-name characteristic
		// checks the plain text dialog apart from the page's own row.
		text.setCharacteristic(tab.get().getConfigService().getCharacteristic(UUID.fromString(FRIENDLY_NAME_UUID)));
		text.updateView(text.getCharacteristic());
		text.getView(tab.get(), null);
		text.onClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		input(dialog).setText("van3");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("van3", new String(unit.received(FRIENDLY_NAME_UUID)));
	}

	@Test
	public void setUnitTimeWritesThePhonesUtcSeconds() {
		connect();
		AlertDialog dialog = tapConfig(UNIT_TIME);
		// The written time must fall between the whole seconds read before and after the press,
		// and it must be 4 bytes read little-endian.
		long before = System.currentTimeMillis() / 1000;
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		long after = System.currentTimeMillis() / 1000;
		byte[] sent = unit.received(UNIT_TIME_UUID);
		assertEquals(4, sent.length);
		long seconds = java.nio.ByteBuffer.wrap(sent).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
		assertTrue(before <= seconds && seconds <= after);
	}

	@Test
	public void developerModeAsksThenWritesModeOne() {
		connect();
		AlertDialog dialog = tapConfig(DEVELOPER_MODE);
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Pressing No writes nothing, so a fresh dialog is then opened to press Yes.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertNull(unit.received(DEVELOPER_MODE_UUID));

		press(tapConfig(DEVELOPER_MODE), AlertDialog.BUTTON_POSITIVE);
		assertEquals("01", hex(unit.received(DEVELOPER_MODE_UUID)));
		assertEquals("Developer mode\nDeveloper mode\n", shown(R.id.listViewConfig, DEVELOPER_MODE));
	}

	@Test
	public void jbusControlsWriteTheWholeRecord() {
		BlueLinkUnit.get().device();
		// The unit is given this JBus record before connecting, so the row starts from bytes the
		// assertions below can be compared against.
		BlueLinkUnit.get().setValue(BlueLinkUnit.JBUS_CONFIG, BlueLinkUnit.hex("0301ff00500101ff84a30700ff400d0300"));
		connect();
		View row = row(R.id.listViewConfig, JBUS_CONFIG);
		// showing the checked baud and history boxes writes nothing
		assertNull(unit.received(BlueLinkUnit.JBUS_CONFIG));
		RadioGroup modes = row.findViewById(R.id.radioGroupJbus);
		// Compared with the record set above, picking the fourth mode button changes only the
		// first byte, from 03 to 02, and the rest is written back unchanged.
		modes.getChildAt(3).performClick();
		assertEquals("0201ff00500101ff84a30700ff400d0300", hex(unit.received(BlueLinkUnit.JBUS_CONFIG)));

		// The row is fetched again, so the next click goes to the view the list shows now.
		row = row(R.id.listViewConfig, JBUS_CONFIG);
		row.findViewById(R.id.checkBoxJbusHistory).performClick();
		// Unchecking history changes only the seventh byte, from 01 to 00.
		assertEquals("0201ff00500100ff84a30700ff400d0300", hex(unit.received(BlueLinkUnit.JBUS_CONFIG)));
		((RadioGroup) row.findViewById(R.id.radioGroupJ1939Mode)).getChildAt(2).performClick();
		row.findViewById(R.id.checkBoxEnableJ1939).performClick();
		// The two J1939 clicks together change the second byte from 01 to 02 and the sixth from 01
		// to 00.
		assertEquals("0202ff00500000ff84a30700ff400d0300", hex(unit.received(BlueLinkUnit.JBUS_CONFIG)));
	}

	@Test
	public void anOdometerSourceBecomesTheFilterOrTheOdometerIsSet() {
		connect();
		View row = row(R.id.listViewConfig, ODOMETERS);
		// Child 2 of the sources container is the J1708-128 source, the one the text asserted
		// after the click shows as checked.
		View j1708 = ((android.view.ViewGroup) row.findViewById(R.id.sourcesContainer)).getChildAt(2);
		j1708.findViewById(R.id.radioButton1Selected).performClick();
		// Choosing a source rewrites the JBus record, and only its first four bytes are compared
		// here.
		assertEquals("03010080", hex(unit.received(BlueLinkUnit.JBUS_CONFIG)).substring(0, 8));
		assertTrue(shown(R.id.listViewConfig, ODOMETERS).endsWith("J1708-128\n622.6 mi\n[x] \n"));

		row(R.id.listViewConfig, ODOMETERS).findViewById(R.id.btn_setOdo).performClick();
		idle(0);
		AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		input(dialog).setText("1000");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// 1000 mi in 5 m units is 321869, 0x0004e94d, sent little-endian
		assertTrue(hex(unit.received(BlueLinkUnit.JBUS_CONFIG)).endsWith("4de90400"));

		// where the decimal separator is a comma, the offered figure is set as it stands
		Locale.setDefault(Locale.GERMANY);
		row(R.id.listViewConfig, ODOMETERS).findViewById(R.id.btn_setOdo).performClick();
		idle(0);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The locale is set back at once so that later number formatting in the tests uses the US
		// form again.
		Locale.setDefault(Locale.US);
		// 1609 km is 321800, 0x0004e908
		assertTrue(hex(unit.received(BlueLinkUnit.JBUS_CONFIG)).endsWith("08e90400"));
	}

	@Test
	public void saveStatusShowsGreenWhenNewlySavedAndRedWithTryAgainWhenFailed() throws InterruptedException {
		BlueLinkUnit.get().device();
		BlueLinkUnit.get().setValue(BlueLinkUnit.STATUS, BlueLinkUnit.hex("00012b48"));
		connect();
		View banner = tab.get().findViewById(R.id.view_error);
		TextView text = tab.get().findViewById(R.id.tv_error);
		Button tryAgain = tab.get().findViewById(R.id.btn_try_again);
		// the first status, saved, and the same status again only hide the banner
		assertEquals(View.GONE, banner.getVisibility());
		row(R.id.listViewConfig, JBUS_CONFIG).findViewById(R.id.checkBoxJbusHistory).performClick();
		idle(0);
		assertEquals(View.GONE, banner.getVisibility());

		// From here the unit reports every save as failed, which turns the banner red and shows
		// Try again.
		unit.failSaving = true;
		row(R.id.listViewConfig, JBUS_CONFIG).findViewById(R.id.checkBoxJbusHistory).performClick();
		idle(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Configuration failed to save. Please try again.", text.getText().toString());
		assertEquals(Color.RED, ((ColorDrawable) banner.getBackground()).getColor());
		assertEquals(View.VISIBLE, tryAgain.getVisibility());

		unit.failSaving = false;
		// With saving working again, Try again ends with the green banner and hides the button.
		tryAgain.performClick();
		idle(0);
		assertEquals("Configuration saved successfully.", text.getText().toString());
		assertEquals(Color.GREEN, ((ColorDrawable) banner.getBackground()).getColor());
		assertEquals(View.GONE, tryAgain.getVisibility());

		// leaving while the green banner waits to hide does not crash
		Throwable[] crash = new Throwable[1];
		// The default handler records any uncaught exception raised while the activity is torn
		// down and the delayed hide comes due.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		tab.get().finish();
		tab.pause().stop().destroy();
		// Waits in real time past the banner's hide delay and then runs the looper, so any delayed
		// hide runs after destroy.
		Thread.sleep(1600);
		idle(0);
		// The handler is reset so that later tests keep the default behaviour.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);
	}
}
