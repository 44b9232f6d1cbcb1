/*
 * Decodes a diagnostic codes payload made of packed 5-byte records into one text line that lists
 * each code with its identifier, failure mode, source and active flags. getCharacteristicValue
 * builds the text, stores it in a shared Values instance and returns that instance.
 * getPresentation returns the text unchanged.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.R;

public class DiagnosticCodesCharacteristicDescription extends TextCharacteristicDescription {
    private Values values = new Values();

    public DiagnosticCodesCharacteristicDescription(int order) {
        super("Diagnostic codes (1b04)", order);
    }

    @Override
    public Values getValues() {
        return values;
    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        int length = characteristic.getValue().length;
        // Bytes past the last whole record are ignored, e.g. 12 bytes give 2 codes. An empty
        // payload gives "0 codes (0bytes) ".
        int count = length / 5;
        String descriptions = Integer.toString(count) + " codes (" + Integer.toString(length) + "bytes) ";
        for (int i = 0; i < count; i++) {
            if (i > 0) descriptions += ";";
            descriptions += "#" + Integer.toString(i + 1) + ":";
            int j = i * 5;
            // 24-bit identifier; the top bit marks the code as active
            int variableId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, j + 0) & 0xffffff;
            boolean isActive = (variableId & 0x800000) > 0;
            variableId &= ~0x800000;
            // Byte 3 holds the changed-recently flag in bit 7, the identifier type in bits 5-6 and
            // the failure mode in bits 0-4. For example, 0xA3 means updated, type 1, FMI 3.
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, j + 3);
            boolean changedRecently = (value & 0x80) > 0;
            int identifierType = (value >> 5) & 3;
            int failureModeIndicator = value & 0x1f;
            // Byte 4 is printed as CA for type 0 and as MID for types 1 and 2.
            int sourceAddressOrManufacturerIdentifier = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, j + 4);
            String variableSource = "";
            switch (identifierType) {
                case 0:
                    variableSource = "SPN" + Integer.toString(variableId) + ",FMI=" + Integer.toString(failureModeIndicator) + ",CA=" + Integer.toString(sourceAddressOrManufacturerIdentifier);
                    break;
                case 1:
                    variableSource = "PID" + Integer.toString(variableId) + ",FMI=" + Integer.toString(failureModeIndicator) + ",MID=" + Integer.toString(sourceAddressOrManufacturerIdentifier);
                    break;
                case 2:
                    variableSource = "SID" + Integer.toString(variableId) + ",FMI=" + Integer.toString(failureModeIndicator) + ",MID=" + Integer.toString(sourceAddressOrManufacturerIdentifier);
                    break;
                // Type 3 has no meaning here and prints Unknown.
                default:
                    variableSource = getString(R.string.Unknown);
                    break;
            }
            descriptions += variableSource;
            if (isActive) {
                descriptions += changedRecently ? "(active,updated)" : "(active)";
            } else {
                descriptions += changedRecently ? "(not active,updated)" : "(not active)";
            }
        }
        values.value = descriptions;
        return values;
    }

    class Values extends CharacteristicValues {
        public String value;

        @Override
        public String getPresentation() {
            return value;
        }
    }
}
