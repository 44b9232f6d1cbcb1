/*
 * Reads and sets the unit's clock as a 32-bit count of seconds. A read decodes a signed 32-bit
 * value at offset 0 into a Date in the shared values object, where -1 means the unit has no valid
 * time, and the presentation formats that Date. The edit dialog shows the phone's current time.
 * Confirming writes the current time as four little-endian bytes through the shared Bluetooth
 * manager.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.editable;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.text.Html;

import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicValues;

import java.util.Date;

public class EditableUnitTimeDescription extends EditableTextCharacteristicDescription {

    private Values values = new Values();

    @Override
    public Values getValues() {
        return values;
    }

    public EditableUnitTimeDescription(String caption, int index) {
        super(caption, index);
    }

    @Override
    public void onClick() {
        // The dialog is not cancelable, so only SET or Cancel closes it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(Html.fromHtml("<b>UTC Time:</b>" + new Date(System.currentTimeMillis())))
                .setTitle("Set unit time")
                .setPositiveButton("SET", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new Date is taken when the button is pressed, so the written time is
                        // the moment of pressing, not the time shown in the message.
                        setCharacteristicValue(getCharacteristic(), new Date(System.currentTimeMillis()));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }


    protected Date getUnitTimeValue(BluetoothGattCharacteristic ch)
    {
        // The 1000L multiply below is done in long arithmetic, so 2000000000 seconds becomes
        // 2000000000000 ms without int overflow.
        int time = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 0);
        // -1 is all four bytes 0xFF; it maps to null, which formatUnitTimeValue shows as no valid
        // time.
        if(time == -1)
            values.date = null;
        else
            values.date = new Date(time * 1000L);

        return values.date;
    }

    protected String formatUnitTimeValue(Date time)
    {
        String ret = "";
        if(time == null)
            ret = "The unit has no valid time";
        else
            ret = time.toString();

        return ret;
    }

    class Values extends CharacteristicValues
    {
        public Date date;

        @Override
        public String getPresentation()
        {
            return formatUnitTimeValue(date);
        }
    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic ch)
    {
        getUnitTimeValue(ch);
        return values;
    }

    @Override
    public boolean setCharacteristicValue(BluetoothGattCharacteristic ch, Object value)
    {
        final long val = ((Date)value).getTime() / 1000L;
        // Keeps the low 32 bits, least significant byte first, so 0x01020304 seconds becomes
        // {0x04, 0x03, 0x02, 0x01}.
        final byte[] bval = new byte[]{(byte) val, (byte) (val >> 8), (byte) (val >> 16), (byte) (val >> 24)};

        ch.setValue(bval);
        MainActivity.btManager.writeCharacteristic(ch);
        return true;
    }

    @Override
    public String getEditButtonString()
    {
        return "Set time";
    }
}
