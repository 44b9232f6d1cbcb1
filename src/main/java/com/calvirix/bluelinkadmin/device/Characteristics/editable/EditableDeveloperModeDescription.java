/*
 * Shows and switches a one-byte developer-mode flag on the connected unit. Reading decodes bit 0
 * of the first byte into the shared values object, whose presentation gives the mode name.
 * isEditable uses the same flag, so editing is offered only in normal mode. Pressing the edit
 * control opens a confirmation dialog; confirming marks developer mode locally and writes the byte
 * 1 through the shared Bluetooth manager.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.editable;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;

import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicValues;

public class EditableDeveloperModeDescription extends EditableTextCharacteristicDescription {

    private Values values = new Values();

    @Override
    public Values getValues() {
        return values;
    }

    public EditableDeveloperModeDescription(String caption, int index) {
        super(caption, index);
    }

    @Override
    public void onClick() {
        // The dialog is not cancelable, so the user must answer Yes or No; No leaves both the unit
        // and the local flag unchanged.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage("Send ECM simulation data to BlueLink?")
                .setTitle("Set Developer mode")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before the write so the presentation and isEditable change at once,
                        // without waiting for a fresh read.
                        values.isDevMode = true;
                        setCharacteristicValue(getCharacteristic(), 1);  // write characteristic values
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();

    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        int devRunMode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Only bit 0 counts: a byte of 3 reads as developer mode, and a byte of 2 as normal mode.
        values.isDevMode = (devRunMode & 1) == 1; // value 1 = developer mode;
        return values;
    }

    class Values extends CharacteristicValues {
        public boolean isDevMode;

        @Override
        public String getPresentation() {
            String value = "";

            if (isDevMode == true) {
                value = "Developer mode";
            }
            else {
                value = "Normal mode";
            }

            return value;
        }
    }

    @Override
    public boolean isEditable() {
        return !values.isDevMode;
    }

    @Override
    public boolean setCharacteristicValue(BluetoothGattCharacteristic ch, Object value) {

        // The value must be an Integer, and only its low 8 bits are sent, so 257 becomes the byte
        // 1.
        final byte[] bval = new byte[]{(byte)(int)(Integer)value};
        ch.setValue(bval);
        MainActivity.btManager.writeCharacteristic(ch);
        return true;
    }

    @Override
    public String getEditButtonString()
    {
        return "Start";
    }


}
