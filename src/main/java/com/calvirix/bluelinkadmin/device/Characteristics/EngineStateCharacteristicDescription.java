/*
 * Decodes an engine state byte, with an optional signed 4-byte timestamp, and renders it as HTML.
 * This row asks for notifications. getCharacteristicValue refills one shared Values instance and
 * returns it, and getPresentation reads its fields.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.R;

import java.util.Date;

public class EngineStateCharacteristicDescription extends TextCharacteristicDescription {
    private Values values = new Values();

    @Override
    public Values getValues() {
        return values;
    }

    public EngineStateCharacteristicDescription(int order) {
        super("Jbus State(1a01)", order);
    }

    @Override
    protected Values getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        values.state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Reset to -1 so a short payload doesn't keep an older time; getPresentation prints only
        // times above zero.
        values.tUtcTime = -1;
        if (characteristic.getValue().length >= 5) {
            // Bytes 1-4 hold signed little-endian Unix seconds.
            values.tUtcTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 1);
        }
        return values;
    }

    @Override
    public boolean notificationEnabled() {
        return true;
    }

    public class Values extends CharacteristicValues {
        public int state;
        public int tUtcTime;

        public String getPresentation() {
            String result;
            switch (state) {
                case 0:
                    result = "<b>State = </b>Engine " + getString(R.string.Off);
                    break;
                case 1:
                    result = "<b>State = </b>Engine " + getString(R.string.On);
                    break;
                case 2:
                    result = "<b>State = </b>" + "Moving ";
                    break;
                case 3:
                    result = "<b>State = </b>" + "Stopped ";
                    break;
                // Unknown states return without the since-time.
                default:
                    result = "<b>State = </b>" + CharacteristicDescription.getString(R.string.Unknown);
                    return result;
            }
            if (tUtcTime > 0) {
                // Widened to long before the multiply by 1000, so large values don't overflow int.
                result += " (since " + new Date((long)tUtcTime * 1000).toString() + ")";
            }
            return result;
        }
    }
}
