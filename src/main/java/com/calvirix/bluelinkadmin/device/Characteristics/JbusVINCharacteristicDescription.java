/*
 * Reads the whole payload as text and shows it either as a single VIN or, when it contains "*", as
 * a J1939 part before the separator and a J1708 part after it.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

public class JbusVINCharacteristicDescription extends TextCharacteristicDescription {

    class Values extends CharacteristicValues {
        String VINSrcString;
        @Override
        public String getPresentation() {
            String strVal = "";
            // String.split drops trailing empty parts, so "ABC*" yields one part and the J1708 VIN
            // shows "Not Available". "*" alone yields no parts and three or more parts match no
            // case, so both show "Not Available".
            if (VINSrcString.contains("*")) {
                String j1939Vin = "", j1708Vin = "";
                // J1939Vin * J1708VIN
                String splittedStr[] = VINSrcString.split("\\*");
                switch (splittedStr.length) {
                    case 1:
                        j1939Vin = splittedStr[0];
                        break;
                    case 2:
                        j1939Vin = splittedStr[0];
                        j1708Vin = splittedStr[1];
                        break;
                }
                strVal += "<b>J1939 VIN: </b>" + (j1939Vin.length() > 0 ? "\"" + j1939Vin + "\"" : "Not Available");
                strVal += "; <br/><b>J1708 VIN: </b>" + (j1708Vin.length() > 0 ? "\"" + j1708Vin + "\"" : "Not Available") + ";";

            } else {
                // Without a separator, the raw text is shown unquoted.
                strVal = "<b>VIN:</b>" + VINSrcString;
            }
            return strVal;
        }
    }

    private Values values = new Values();

    public Values getValues() {
        return values;
    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // The payload is read as a string from offset 0 to its end.
        values.VINSrcString = characteristic.getStringValue(0);
        return values;
    }
    public JbusVINCharacteristicDescription(int order) {
        super("Vehicle VIN#", order);
    }
}
