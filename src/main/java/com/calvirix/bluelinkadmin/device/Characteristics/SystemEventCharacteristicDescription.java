package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.calvirix.bluelinkadmin.activities.MainActivity;

/**
 * Answers system event notifications by writing the encoded event ID back into this same
 * characteristic.
 */
public class SystemEventCharacteristicDescription extends TextCharacteristicDescription {
	private Values values = new Values();

	@Override
	public Values getValues() {
		return values;
	}

	public SystemEventCharacteristicDescription(int order) {
		super("System Event ID (1b03)", order);

		// No view is shown for this characteristic
		noView = true;
	}

	class Values extends CharacteristicValues {
		public String value;

		@Override
		public String getPresentation() {
			return value;
		}
	}

	@Override
	protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
		// At least 6 bytes are needed because the ID and the flag are read at offsets 2 and 4.
		int valueLen = characteristic.getValue().length;
		Log.d("TEST", "TEST");

		// Proceed if data length is expected
		if (valueLen >= 6) {
			// Extract System event ID and flag
			int systemEvent = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
			// Only events with a nonzero ID and a zero flag get an answer. The write-back puts a
			// nonzero code into the flag bytes, so an echoed value does not get answered again.
			int systemEventFlag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4);

			// Get value for charcteristic
			byte[] serviceCharacteristicValue = characteristic.getValue();

			// Process if System Event is of interest
			if ((systemEvent > 0) && (systemEventFlag == 0)) {
				// Obfuscate ID
				int encryptedCode = encryptShort(systemEvent);

				// Write obfuscated id into bytes 4-5, little endian notation
				serviceCharacteristicValue[4] = (byte)(encryptedCode & 0x00FF);
				// Only the low 16 bits are written, which completes the rotation: 0x8001 shifts to
				// 0x10002, becomes 0x10003 and is stored as 03 00.
				serviceCharacteristicValue[5] = (byte)((encryptedCode >> 8) & 0x00FF);

				// Write back to the characteristic
				BluetoothGattCharacteristic serviceCharacteristic = getCharacteristic();
				serviceCharacteristic.setValue(serviceCharacteristicValue);
				MainActivity.btManager.writeCharacteristic(serviceCharacteristic);
			}
		}

		// Do not set normal values for UI
		return values;
	}

	// Obfuscation algorithm: rotate the 16 bit id left by one
	int encryptShort(int id){
		// Id is unsigned short was extended to a 32bit integer
		int shifted;

		// Shift values by 1 left
		shifted = id << 1;

		// If MSB is set - move it to the LSB
		if((id & 0x00008000) == 0x00008000) {
			shifted |= 1;
		}

		return shifted;
	}

	@Override
	public boolean notificationEnabled() {
		return true;
	}
}
