/*
 * Decodes a one-byte running mode from the first byte of a characteristic into a display string
 * kept in a shared values object. Values 0 and 1 get names, and any other value is shown with its
 * number. The description is read-only, because isEditable returns false.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.editable;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicValues;

public class EditableJbusRunningModeCharacteristicDescription
    extends CharacteristicDescription
{
    private Values values = new Values();

    @Override
    public Values getValues()
    {
        return values;
    }

    public EditableJbusRunningModeCharacteristicDescription(String caption, int index)
    {
        super(caption, index);
    }

    protected int getJBusRunningModeValue(BluetoothGattCharacteristic ch)
    {
        return ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    protected String formatJBusRunningModeValue(int type)
    {
        String ret = "Unknown";
        switch (type)
        {
            case 0:
                ret = "Normal mode";
                break;
            case 1:
                ret = "Developer mode";
                break;
            default:
                // For example, a byte of 5 is shown as "Unsupported (mode 5)"; a UINT8 read limits
                // the range to 0 to 255.
                ret = "Unsupported (mode " + Integer.toString(type) + ")";
        }
        return ret;
    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic ch)
    {
        // Formatting happens at read time, so getPresentation just returns the stored string,
        // which is null until the first read.
        values.value = formatJBusRunningModeValue(getJBusRunningModeValue(ch));
        return values;
    }

    class Values extends CharacteristicValues
    {
        public String value;

        @Override
        public String getPresentation()
        {
            return value;
        }
    }

    @Override
    public boolean setCharacteristicValue(BluetoothGattCharacteristic ch, Object value)
    {
        // Only sets the characteristic's local value and keeps the Integer's low 8 bits, so 258
        // becomes 2.
        final byte[] val = new byte[]{(byte)(int)(Integer)value};
        ch.setValue(val);
        return true;
    }

    @Override
    public String getEditButtonString()
    {
        return "Edit";
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

}
