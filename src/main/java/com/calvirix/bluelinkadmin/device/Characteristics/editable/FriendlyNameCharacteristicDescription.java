/*
 * Edits the unit's friendly name in a text dialog that normalizes and checks the input before
 * writing. Save strips spaces, lowercases the text and drops leading zeros. The name is then
 * written as bytes through the shared Bluetooth manager only if it is one or more lowercase
 * letters or digits. Otherwise the dialog stays open with an error on the field. Cancel closes the
 * dialog without writing.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.editable;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvirix.bluelinkadmin.activities.MainActivity;

public class FriendlyNameCharacteristicDescription extends EditableTextCharacteristicDescription {

    public FriendlyNameCharacteristicDescription(String caption, int index) {
        super(caption, index);
    }

    @Override
    public void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity).setTitle(getName());
        final EditText input = new EditText(rootActivity);
        input.setText(getValues().getPresentation());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);


        final AlertDialog alertDialog = builder.setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();

        // Button handlers are set after showing so that an invalid name keeps the dialog open
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Leading zeros are removed except for a final one, so " 007 Ab" becomes
                        // "7ab" and "000" becomes "0".
                        String newName = input.getText().toString().replace(" ", "").toLowerCase().replaceFirst("^0+(?!$)", "");
                        if (isValid(newName)) {
                            setCharacteristicValue(getCharacteristic(), newName);
                            // Dismissed here by hand, because this listener replaces the button's
                            // default close-on-click.
                            dialog.dismiss();
                        } else {
                            // An empty or punctuated result such as "ab-c" lands here, and nothing
                            // is written.
                            input.setError("Friendly name must be Alphanumeric letters only.");
                        }
                    }
                });
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
            }
        });
        alertDialog.show();
        // Called after show, so the cursor starts at the end of the prefilled name.
        input.setSelection(input.getText().length());
    }

    boolean isValid(String text) {
        // matches needs the whole string to fit the pattern, and + rejects the empty string.
        return text.matches("[a-z0-9]+");
    }

    @Override
    public boolean setCharacteristicValue(BluetoothGattCharacteristic ch, Object value) {
        final byte[] val = ((String) value).getBytes();
        ch.setValue(val);
        MainActivity.btManager.writeCharacteristic(ch);
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
