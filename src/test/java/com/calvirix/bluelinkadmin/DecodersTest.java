/*
 * Feeds hex bytes directly to description decoders, without any connection, and compares the text
 * each one builds. It covers the integrated group, generic read-write history records, history
 * info and commands, running mode names, generic data code texts and diagnostic codes.
 */
package com.calvirix.bluelinkadmin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.device.BlueToothGenericDataCodes;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.DiagnosticCodesCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.IntegratedGroupCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableJbusRunningModeCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.readwrite.GenericCommandValue;
import com.calvirix.bluelinkadmin.device.Characteristics.readwrite.GenericReadWriteDescription;

import bluelinkunit.BlueLinkUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The public decoders that no page registers give their decoded text. */
@RunWith(RobolectricTestRunner.class)
public class DecodersTest {

	/**
	 * A characteristic with a random UUID and no properties is enough, because only its value is
	 * decoded.
	 */
	private static BluetoothGattCharacteristic characteristic(String hex) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
		characteristic.setValue(BlueLinkUnit.hex(hex));
		return characteristic;
	}

	/**
	 * updateView decodes the value into the description, and getValues then gives the text; one
	 * description is reused for several calls within a test.
	 */
	private static String decoded(CharacteristicDescription description, String hex) {
		description.updateView(characteristic(hex));
		return description.getValues().getPresentation();
	}

	@Test
	public void integratedGroupPresentsEveryFieldAndTheLocation() {
		assertEquals("RPM=1500;Speed=100.0 km/h;Load=50%;ODO=1000.0km;Total fuel used=12.3L;Fuel level(pri)=100.0%;"
						+ "Fuel level(sec)=unknown;Oil pressure=400kPa;Engine hours=1h 2m 5s;State=Moving ;Location=(N40.000000 W75.000000)",
				decoded(new IntegratedGroupCharacteristicDescription(1),
						"00000064400d030039300000faff32648d0e0000020000000070170036" + "6e01c05a51fd"));
	}

	@Test
	public void genericReadWriteDecodesHistoryRecordsInfoAndCommands() {
		GenericReadWriteDescription description = new GenericReadWriteDescription(1);
		assertEquals("Engine History:RecID=5; State:moving;UTC 1700000000;Odometer 200000;Eng.run time 3600;Location (N40.000000 W75.000000)",
				decoded(description, "81050002" + "00f15365" + "400d0300" + "100e0000" + "00366e01" + "c05a51fd"));
		// Only the opening is compared; the text after 'last ' is not checked.
		assertTrue(decoded(description, "820a000200" + "00f15365" + "00f15365" + "00f15365")
				.startsWith("Engine History info: records 10 total, 2unread; time: last "));

		BluetoothGattCharacteristic command = characteristic("");
		// Encoding a command: the asserted bytes are the code as one byte followed by the value
		// little-endian, so 0x01020304 is sent as 04 03 02 01.
		description.setCharacteristicValue(command, new GenericCommandValue(3, 0x01020304));
		assertEquals("0304030201", Screens.hex(command.getValue()));
		// Decoding those same bytes gives the command's name and the value in decimal, where
		// 16909060 is 0x01020304.
		assertEquals("Get history info , value 16909060", decoded(description, Screens.hex(command.getValue())));
	}

	@Test
	public void runningModeIsNamed() {
		EditableJbusRunningModeCharacteristicDescription description = new EditableJbusRunningModeCharacteristicDescription("Running mode", 1);
		assertEquals("Normal mode", decoded(description, "00"));
		assertEquals("Developer mode", decoded(description, "01"));
		// A mode without a name falls back to text that carries its number.
		assertEquals("Unsupported (mode 7)", decoded(description, "07"));
	}

	@Test
	public void genericDataCodesHaveTheirOwnTexts() {
		assertEquals("Success", BlueToothGenericDataCodes.getDescription(0x00));
		assertEquals("Unsupported request", BlueToothGenericDataCodes.getDescription(0x80));
		assertEquals("Invalid rights", BlueToothGenericDataCodes.getDescription(0x81));
		// A code with no text of its own, 0x55 here, gives the generic text.
		assertEquals("Unknown error", BlueToothGenericDataCodes.getDescription(0x55));
	}

	@Test
	public void diagnosticCodesShowTypesAndFlagsAndIgnoreAPartialRecord() {
		// Twenty bytes make four complete 5-byte records, and the two trailing bytes are too few
		// for a fifth, so they are not decoded; the header still counts all 22 bytes.
		assertEquals("4 codes (22bytes) #1:SPN100,FMI=1,CA=0(active,updated);#2:PID200,FMI=3,MID=128(not active);"
						+ "#3:SID300,FMI=5,MID=136(active);#4:unknown(not active,updated)",
				decoded(new DiagnosticCodesCharacteristicDescription(1),
						"6400808100" + "c800002380" + "2c01804588" + "010000e000" + "ffff"));
	}
}
