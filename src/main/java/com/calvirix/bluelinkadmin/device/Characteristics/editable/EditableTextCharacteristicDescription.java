/*
 * Base for characteristics that are edited as free text. onClick opens a dialog prefilled with the
 * current presentation. Save sends the entered text as bytes through the shared Bluetooth manager,
 * and Cancel writes nothing. Subclasses in this package override onClick or setCharacteristicValue
 * to change the dialog or the encoding.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.editable;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.calvirix.bluelinkadmin.activities.MainActivity;
import com.calvirix.bluelinkadmin.device.Characteristics.TextCharacteristicDescription;

public class EditableTextCharacteristicDescription extends TextCharacteristicDescription
{
    public EditableTextCharacteristicDescription(String caption, int index)
    {
        super(caption, index);
    }

    @Override
    public boolean isEditable()
    {
        return true;
    }


    public void onClick()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
        builder.setTitle(getName());

        final EditText input = new EditText(rootActivity);
        // Prefilled from getValues(), so a subclass that returns its own values object shows its
        // own presentation here.
        input.setText(getValues().getPresentation());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString();
                setCharacteristicValue(getCharacteristic(), text);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
        // Called after show so the cursor lands at the end of the prefilled text.
        input.setSelection(input.getText().length());
    }

    @Override
    public boolean setCharacteristicValue(BluetoothGattCharacteristic ch, Object value) {
        // String.getBytes() uses the platform default charset and adds no terminator; an empty
        // string writes zero bytes.
        final byte[] val = ((String)value).getBytes();
        ch.setValue(val);

        MainActivity.btManager.writeCharacteristic(ch);
        return true;
    }
}
