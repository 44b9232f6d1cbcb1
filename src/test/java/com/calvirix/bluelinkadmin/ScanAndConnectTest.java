/*
 * Tests the device list and the connected pages. Scan results are filtered by name and listed once
 * per address. The scan ends after the discovery time and can be restarted from an empty list.
 * After choosing the unit, both pages show its values in a fixed order.
 */
package com.calvirix.bluelinkadmin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;

import bluelinkunit.BlueLinkUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan, connect, and the two pages with the unit's values. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndConnectTest extends Screens {

	/**
	 * Sends the broadcast the system sends for a scan hit, with name and signal strength, then
	 * runs the looper so that the list updates.
	 */
	private void found(String address, String name, int rssi) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		((ShadowBluetoothDevice) shadowOf(device)).setName(name);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
		idle(0);
	}

	@Test
	public void scanListsBlueLinkAndBlueStxUnitsOnceAndRescansFromAnEmptyList() {
		MainActivity main = start();
		ListView devices = main.findViewById(android.R.id.list);
		TextView empty = main.findViewById(android.R.id.empty);
		String scanTitle = "" + shadowOf(main).getOptionsMenu().findItem(R.id.action_scan).getTitle();
		assertEquals("Scanning", scanTitle);
		assertEquals("Searching for BlueLink or BlueSTX devices...", empty.getText().toString());
		// The unit is already listed when the activity starts, before any broadcast sent by this
		// test.
		assertEquals("BlueLink-0042\nC0:FF:EE:00:00:42  -60dBm", devices.getAdapter().getItem(0).toString());

		// A repeat of the listed address at -30 leaves its row at -60dBm, so a duplicate is
		// neither added nor updated.
		found("C0:FF:EE:00:00:42", "BlueLink-0042", -30);
		// A phone and a device with no name are left out, while the upper-case BLUESTX name is
		// listed.
		found("11:22:33:44:55:66", "Phone", -40);
		found("11:22:33:44:55:67", null, -40);
		found("11:22:33:44:55:68", "BLUESTX-7", -70);
		assertEquals(2, devices.getAdapter().getCount());
		assertEquals("BlueLink-0042\nC0:FF:EE:00:00:42  -60dBm", devices.getAdapter().getItem(0).toString());
		assertEquals("BLUESTX-7\n11:22:33:44:55:68  -70dBm", devices.getAdapter().getItem(1).toString());

		// After the discovery time the scan ends: the menu offers Scan again and the empty text
		// changes.
		idle(BlueLinkUnit.DISCOVERY_MS);
		assertEquals("Scan", "" + shadowOf(main).getOptionsMenu().findItem(R.id.action_scan).getTitle());
		assertEquals("No active BlueLink or BlueSTX devices found.", empty.getText().toString());

		// Rescanning empties the list first; once the looper runs, the unit is found again.
		shadowOf(main).clickMenuItem(R.id.action_scan);
		assertEquals(0, devices.getAdapter().getCount());
		assertEquals("Scanning", "" + shadowOf(main).getOptionsMenu().findItem(R.id.action_scan).getTitle());
		idle(0);
		assertEquals(1, devices.getAdapter().getCount());
	}

	@Test
	public void choosingTheUnitConnectsAndShowsBothPages() {
		MainTabActivity tab = connect();
		// The link is already connected when connect returns.
		assertEquals(BluetoothProfile.STATE_CONNECTED, MainActivity.btManager.getConnectionState());
		ViewPager pager = tab.findViewById(R.id.pager);
		assertEquals("Configuration", pager.getAdapter().getPageTitle(0));
		assertEquals("JBus Data", pager.getAdapter().getPageTitle(1));
	}

	@Test
	public void configurationPageShowsTheUnitsValuesInOrder() {
		connect();
		// The Configuration page has seven rows, one for each row constant used below.
		assertEquals(7, list(R.id.listViewConfig).getAdapter().getCount());
		assertEquals("Friendly name extension\nbluelink42\nEdit\n", shown(R.id.listViewConfig, FRIENDLY_NAME));
		assertEquals("FM Version\n2.14.7\n", shown(R.id.listViewConfig, FM_VERSION));
		assertEquals("Vehicle VIN#\nJ1939 VIN: \"1FUJA6CK47LY12345\"; \nJ1708 VIN: \"1FUJA6CK47LY12345\";\n", shown(R.id.listViewConfig, VIN));
		// Only the start of the time is compared, because Date text ends with the zone of the
		// machine running the test.
		assertTrue(shown(R.id.listViewConfig, UNIT_TIME).startsWith("Unit time\nSat Dec 06 05:46:40 "));
		String jbus = shown(R.id.listViewConfig, JBUS_CONFIG);
		assertTrue(jbus, jbus.contains("[x] J1708 and J1939\n[x] Allow J1708 requests\n[ ] Listen only\n[x] Requests allowed\n"));
		assertTrue(jbus, jbus.endsWith("[ ] J1939 at 500K\n[x] JBus history\n"));
		// Each source line shows its own odometer in miles with an unchecked filter box.
		assertEquals("Odometer\n621.0 mi\nSet odometer\nSource, odometer: the checked one is the odometer filter\n"
				+ "J1939-0\n621.4 mi\n[ ] \nJ1708-128\n622.6 mi\n[ ] \n", shown(R.id.listViewConfig, ODOMETERS));
		assertEquals("Developer mode\nNormal mode\nStart\n", shown(R.id.listViewConfig, DEVELOPER_MODE));
	}

	@Test
	public void jbusPageShowsTheUnitsData() {
		connect();
		ListView list = list(R.id.listViewJbus);
		// The JBus page has five rows; the last three are fetched by index.
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(shown(R.id.listViewJbus, ENGINE_STATE).startsWith("Jbus State(1a01)\nState = Engine on (since Sat Dec 06 03:00:00 "));
		assertEquals("RPM,speed,load etc.(1a02)\nRPM = 1500;\nSpeed = 49.7 mph;\nLoad = 45%;\nOil pressure = 400kPa;\n"
				+ "Intake Manifold(boost) pressure = 100kPa;\n", shown(R.id.listViewJbus, RPM_AND_SPEED));
		assertEquals("Odometer (filtered) and engine hours (1a04)\nODO = 621.4 mi(Source:J1939 SA 0);\nEngine hours = 1234h 45m 25s;\n",
				shown(R.id.listViewJbus, 2));
		assertEquals("Fuel Info (1a05)\nTotal fuel used = 123.5L(Source:J1939 SA 0);\nFuel level(pri) = 80.0%;\nFuel level(sec) = unknown;\n"
				+ "Economy = 9.409 mpg;; Rate(inst)=10.00L/h; Ecomony(inst)=11.762 mpg\n", shown(R.id.listViewJbus, 3));
		assertEquals("Battery and fluids info (1a07)\nVoltage = 14.0V; \nNet current = 5A; \nCoolant: Temperature = 90C, Level = 100.0%; \n"
				+ "Oil: Temperature = 100C, Level = 80.0%; \nTransmission: Temperature = unknown, Level = unknown;\n", shown(R.id.listViewJbus, 4));
	}
}
