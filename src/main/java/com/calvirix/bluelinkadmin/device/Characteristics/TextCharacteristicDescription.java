/*
 * Shows a characteristic as text: each read decodes the whole value from offset 0 as a string into
 * a new Values object, which getValues then returns, and the value is never offered for editing.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

public class TextCharacteristicDescription extends CharacteristicDescription {
	/**
	 * Null until the first getCharacteristicValue call, so getValues returns null before any read.
	 */
	private CharacteristicValues values;

	@Override
	public CharacteristicValues getValues() {
		return values;
	}

	public TextCharacteristicDescription(String name, int index) {
		super(name, index);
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
		values = new Values();
		((Values)values).value = characteristic.getStringValue(0);
		return values;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String getEditButtonString() {
		return "Edit";
	}
	
}
