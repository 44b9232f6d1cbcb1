/*
 * Checks two rules directly on descriptions, without a connection: how the JBus config record is
 * written back after reads of several lengths, and when the status value reports a configuration
 * saving result.
 */
package com.calvirix.bluelinkadmin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.device.Characteristics.StatusCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableJBusConfigCharacteristicDescription;

import bluelinkunit.BlueLinkUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;

/** The rules that the configuration edits rest on: the record written back and the saving result. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void jbusConfigIsWrittenBackAsLongAsItWasRead() {
		EditableJBusConfigCharacteristicDescription description = new EditableJBusConfigCharacteristicDescription("JBus config", 1);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
		// byte 7 is not kept and goes back as ff; bytes 9 to 12 go back only when all four were read
		String[][] readAndWritten = {{"0100ff00", "0100ff00"}, {"020101005000010033", "02010100500001ff33"},
				{"02010100500001003312", "02010100500001ff33"}, {"02010100500001003312070001", "02010100500001ff3312070001"}};
		// Worked lengths: 4 bytes read come back as 4, 9 and 10 both come back as 9, so a lone
		// tenth byte is dropped, and 13 come back as 13.
		for (String[] record : readAndWritten) {
			characteristic.setValue(BlueLinkUnit.hex(record[0]));
			description.updateView(characteristic);
			// Passing null writes back the decoded record, so the output shows exactly what
			// decoding kept.
			description.setCharacteristicValue(characteristic, null);
			assertEquals(record[1], Screens.hex(characteristic.getValue()));
		}
	}

	@Test
	public void savingResultNeedsTheValidBit() {
		StatusCharacteristicDescription.JbusDetectedStatusValue status =
				new StatusCharacteristicDescription("Status", 1).getValues();
		// 0x5800 differs from 0x1800 only by 0x4000, and without that bit the result is -1,
		// meaning no saving result; with it the result is 3, which is described as a failed save.
		status.setValues(1, 0, 0x1800);
		assertEquals(-1, status.GetConfigSavingStatus());
		status.setValues(1, 0, 0x5800);
		assertEquals(3, status.GetConfigSavingStatus());
		assertEquals("\r\nConfiguration saving failed", status.getConfigSavingStatusDescription());
		// 0xC800 selects the text for default configuration applied.
		status.setValues(1, 0, 0xC800);
		assertEquals("\r\nDefault configuration applied", status.getConfigSavingStatusDescription());
	}
}
