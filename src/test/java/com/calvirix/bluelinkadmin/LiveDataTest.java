/*
 * Tests the connected screens over time. The JBus refresh rereads data only while its page is
 * current, a notification updates its row and a system-event notification is answered. A dropped
 * link reconnects and rereads, and finishing closes the GATT connection and unbinds the
 * descriptions.
 */
package com.calvirix.bluelinkadmin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.support.v4.view.ViewPager;

import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;

import bluelinkunit.BlueLinkUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live JBus data, system events, a dropped link and leaving. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest extends Screens {
	/**
	 * UUIDs under which the tests set, notify and check values on the unit.
	 */
	static final String ENGINE_STATE_UUID = "00001a01-cb73-437d-8fad-842c16c7aa6f";
	static final String RPM_AND_SPEED_UUID = "00001a02-cb73-437d-8fad-842c16c7aa6f";
	static final String SYSTEM_EVENT_UUID = "00001b03-cb73-437d-8fad-842c16c7aa6f";
	static final String FM_VERSION_UUID = "00000102-86d6-11e5-af63-feff819cdc9f";

	/**
	 * The second line of the RPM and speed row, which holds the RPM figure.
	 */
	private String rpm() {
		return shown(R.id.listViewJbus, RPM_AND_SPEED).split("\n")[1];
	}

	@Test
	public void jbusDataIsReadAgainOnlyWhileItsPageIsShown() {
		ViewPager pager = connect().findViewById(R.id.pager);
		pager.setCurrentItem(1);
		unit.setValue(RPM_AND_SPEED_UUID, BlueLinkUnit.hex("e02e00502d6432401f"));
		// One refresh period with the JBus page current is enough for the new value to be read and
		// shown.
		idle(1000);
		assertEquals("RPM = 2000;", rpm());

		pager.setCurrentItem(0);
		unit.setValue(RPM_AND_SPEED_UUID, BlueLinkUnit.hex("e02e00502d6432102c"));
		// Three periods with the Configuration page current read nothing, so the old RPM stays.
		idle(3000);
		assertEquals("RPM = 2000;", rpm());
	}

	@Test
	public void engineStateNotificationUpdatesItsRow() {
		connect();
		unit.notifyValue(ENGINE_STATE_UUID, new byte[]{0});
		assertEquals("Jbus State(1a01)\nState = Engine off\n", shown(R.id.listViewJbus, ENGINE_STATE));
	}

	@Test
	public void systemEventIsAnsweredWithItsRotatedId() {
		connect();
		unit.notifyValue(SYSTEM_EVENT_UUID, BlueLinkUnit.hex("000001800500"));
		// The first event gets no reply. The second, whose fifth byte is 00 instead of 05, is
		// answered with the same bytes except that the fifth byte is 03.
		assertNull(unit.received(SYSTEM_EVENT_UUID));
		unit.notifyValue(SYSTEM_EVENT_UUID, BlueLinkUnit.hex("000001800000"));
		assertEquals("000001800300", hex(unit.received(SYSTEM_EVENT_UUID)));
	}

	@Test
	public void droppedLinkIsReconnectedAndReadAgain() {
		connect();
		unit.setValue(FM_VERSION_UUID, "2.15.0".getBytes());
		// The new version is set before the drop, so seeing it afterwards shows that the
		// characteristics were read again after reconnecting.
		unit.drop();
		idle(0);
		assertEquals(BluetoothProfile.STATE_CONNECTED, MainActivity.btManager.getConnectionState());
		assertEquals("FM Version\n2.15.0\n", shown(R.id.listViewConfig, FM_VERSION));
	}

	@Test
	public void leavingClosesTheLinkAndClearsTheCharacteristics() {
		MainTabActivity tab = connect();
		// The GATT handle is taken before leaving so that its state can still be checked after
		// destroy.
		BluetoothGatt gatt = shadowOf(unit.device()).getBluetoothGatts().get(0);
		tab.finish();
		this.tab.pause().stop().destroy();
		idle(0);
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(shadowOf(gatt).isConnected());
		// The descriptions are static and outlive the activity, so unbinding is checked on them
		// through the finished activity.
		assertNull(tab.getConfigServiceDescription().getCharacteristicDescription(UUID.fromString(FM_VERSION_UUID)).getCharacteristic());
		assertNull(tab.getJbusServiceDescription().getCharacteristicDescription(UUID.fromString(ENGINE_STATE_UUID)).getCharacteristic());
	}
}
