/*
 * Decodes a combined engine, fuel and optional bus-state and location payload, and builds the
 * complete presentation string during the decode itself. The finished string is stored in the
 * shared Values, whose getPresentation just returns it, so nothing is recomputed later. Each
 * section comes from a presentation helper called by name and is joined with ";" in a fixed order.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

public class IntegratedGroupCharacteristicDescription extends TextCharacteristicDescription {
    /**
     * Only presentation is filled by this class; it is null until the first decode.
     */
    public class Values extends  CharacteristicValues {
        public int tUtcTime;
        public int rpm;
        int length;
        String presentation;

        @Override
        public String getPresentation() {
            return presentation;
        }
    }


    /**
     * A single shared instance that every decode overwrites.
     */
    private Values values = new Values();

    @Override
    public IntegratedGroupCharacteristicDescription.Values getValues() {
        return values;
    }


    /**
     * Layout: offset 0 or 25 RPM, 2 speed, 4 distance, 8 fuel used, 12/13 fuel levels, 14 load, 15
     * oil pressure, 16 run time. Offsets 20–24 (bus state and its time) need at least 25 bytes, and
     * offsets 27–34 (location) need at least 35.
     */
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        String presentation = "";
        int rpm;
        int length = characteristic.getValue().length;
        // With 27 or more bytes, the uint16 at offset 25 is used as is. Shorter payloads take
        // offset 0 and halve it unless it is the unknown marker 0xFFFF, so raw 4000 becomes 2000.
        if(characteristic.getValue().length>=27) {
            rpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 25);
        } else {
            rpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            if(rpm!=0xFFFF) {
                rpm /= 2;
            }
        }
        int speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        // The masks on the uint32 fields keep values above Integer.MAX_VALUE positive.
        long distance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,4) & 0xFFFFFFFFL;
        long fuelUsed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,8) & 0xFFFFFFFFL;
        int fuelPri = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,12);
        int fuelSec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,13);

        int engLoad = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,14);
        int oilPressure = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,15);
        long runTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,16) & 0xFFFFFFFFL;

        // This order sets the order of the sections on screen; each later section is prefixed with
        // ";".
        presentation = getRpmPresentation(rpm);
        presentation += ";"+getSpeedPresentation(speed);
        presentation += ";"+getEngineLoadPresentation(engLoad);
        presentation += ";"+getOdometerPresentation(distance);
        presentation += ";"+getFuelTotalPresentation(fuelUsed);
        presentation += ";"+getFuelLevelPresentation(fuelPri,"pri");
        presentation += ";"+getFuelLevelPresentation(fuelSec,"sec");
        presentation += ";"+getEngineOilPressurePresentation(oilPressure);
        presentation += ";"+getEngineRunTimePresentation(runTime);
        // The bus state byte at 20 and a signed 32-bit time at 21 need 25 bytes.
        if(characteristic.getValue().length>=25) {
            int jBusState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 20);
            int timeStateSet = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 21);
            presentation += ";"+getJbusStatePresentation(jBusState, timeStateSet);
        }
        // Latitude and longitude are signed 32-bit values at 27 and 31, passed to the formatter
        // unscaled.
        if(characteristic.getValue().length>=35) {
            int latitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 27);
            int longitude = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 31);
            presentation += ";" + getLocationPresentation(latitude,longitude);
        }
        values.presentation = presentation;
        return values;
    }

    /**
     * The fixed display name is passed up together with the caller's order value.
     */
    public IntegratedGroupCharacteristicDescription(int order) {
        super("Intergated group Info (1b02)", order);
    }
}
