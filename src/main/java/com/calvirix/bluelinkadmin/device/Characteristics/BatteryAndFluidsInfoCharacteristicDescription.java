/*
 * Decodes a battery and fluids characteristic payload into raw integer fields and renders them as
 * an HTML summary. getCharacteristicValue always reads voltage and current, and reads the six
 * coolant, oil and transmission fields only when the payload has at least 11 bytes. It refills one
 * shared Values instance and returns it on every call. getPresentation scales each raw field and
 * prints Unknown for the all-ones value of its width. It adds the fluids section only under the
 * same length check, using the length saved during decoding.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.R;

public class BatteryAndFluidsInfoCharacteristicDescription extends TextCharacteristicDescription {
    /**
     * One instance is overwritten on each decode, so any caller keeping the returned object sees
     * later updates.
     */
    private Values values = new Values();

    @Override
    public Values getValues() {
        return values;
    }


    public BatteryAndFluidsInfoCharacteristicDescription(int order) {
        super("Battery and fluids info (1a07)", order);
    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // The length is saved so getPresentation can tell whether the fluid fields below were
        // filled by this payload.
        values.length = characteristic.getValue().length;
        values.VoltsValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        values.AmperesValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
        // Layout, little-endian: bytes 0-1 volts, 2 current, 3 coolant temperature, 4 coolant
        // level, 5-6 oil temperature, 7 oil level, 8-9 transmission temperature, 10 transmission
        // level. After a short payload the fluid fields keep earlier numbers, but they stay hidden
        // because length is below 11.
        if (characteristic.getValue().length >= 11) {
            values.CoolantTemperatureValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            values.CoolantLevelValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            values.OilTemperatureValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
            values.OilLevelValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            values.TransmissionOilTemperatureValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 8);
            values.TransmissionOilLevelValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
        }
        return values;
    }

    class Values extends CharacteristicValues{
        int VoltsValue;
        int AmperesValue;
        int CoolantTemperatureValue;
        int CoolantLevelValue;
        int OilTemperatureValue;
        int OilLevelValue;
        int TransmissionOilTemperatureValue;
        int TransmissionOilLevelValue;

        int length;

        @Override
        public String getPresentation() {

            // 0.05 V per count, e.g. 280 gives 14.0V.
            String value = "<b>Voltage = </b>" + ((VoltsValue == 65535) ? CharacteristicDescription.getString(R.string.Unknown) : String.format("%.1f", VoltsValue * 0.05) + "V");
            // Offset of 125, so 130 gives 5A and 120 gives -5A.
            value += "; <br/><b>Net current = </b>" + ((AmperesValue == 255) ? CharacteristicDescription.getString(R.string.Unknown) : Integer.toString(AmperesValue - 125) + "A" );
            // This reads the outer values field, which is the same object as this one.
            if (values.length >= 11) {
                // Offset of 40, e.g. 130 gives 90C. Each level field below is 0.4% per count, so
                // 250 gives 100.0%.
                String coolantTemperature = (CoolantTemperatureValue == 255) ? CharacteristicDescription.getString(R.string.Unknown) : Integer.toString(CoolantTemperatureValue - 40) + "C" ;
                String coolantLevel = (CoolantLevelValue == 255) ? CharacteristicDescription.getString(R.string.Unknown) : String.format("%.1f", CoolantLevelValue * 0.4) + "%";
                // 1/32 kelvin per count less 273, e.g. 11936 / 32 = 373, which gives 100C.
                String oilTemperature = (OilTemperatureValue == 65535) ? CharacteristicDescription.getString(R.string.Unknown) : String.format("%.0f", OilTemperatureValue / 32.0 - 273) + "C";
                String oilLevel = (OilLevelValue == 255) ? CharacteristicDescription.getString(R.string.Unknown) : String.format("%.1f", OilLevelValue * 0.4) + "%";
                String transmissionOilTemperature = (TransmissionOilTemperatureValue == 65535) ? CharacteristicDescription.getString(R.string.Unknown) : String.format("%.0f", TransmissionOilTemperatureValue / 32.0 - 273) + "C";

                String transmissionOilLevel = (TransmissionOilLevelValue == 255) ? CharacteristicDescription.getString(R.string.Unknown) : String.format("%.1f", TransmissionOilLevelValue * 0.4) + "%";
                value += "; <br/><b>Coolant: Temperature = </b>" + coolantTemperature + ", <b>Level = </b>" + coolantLevel + "; <br/><b>Oil: Temperature = </b>" + oilTemperature + ", <b>Level = </b>" + oilLevel
                        + "; <br/><b>Transmission: Temperature = </b>" + transmissionOilTemperature + ", <b>Level = </b>" + transmissionOilLevel;
            }
            value += ";";
            return value;
        }
    }
}
