/*
 * Decodes the fuel characteristic payload into one shared Values object and renders it as an
 * HTML-tagged string whose sections are separated by ";". getCharacteristicValue must run before
 * getPresentation, because the presentation reads only the fields that the decode step stored. The
 * static helpers format the total fuel and each tank level on their own, so getPresentation
 * composes them together with the source, economy and instant-rate sections.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.R;

import java.util.Locale;

public class FuelInfoCharacteristicDescription extends TextCharacteristicDescription {

    /**
     * This one instance is overwritten on every decode, and getValues hands out that same object,
     * so callers always see the latest packet.
     */
    private Values values = new Values();

    @Override
    public Values getValues() {
        return values;
    }

    /**
     * 0xFFFFFFFF marks an unknown total; otherwise each unit is 0.001 L, so raw 123456 gives
     * "123.5L", formatted with the default locale.
     */
    public static String getFuelTotalPresentation(long totalFuel) {
        String presentation;
        if(totalFuel==0xFFFFFFFFL) {
            presentation = "<b>Total fuel used = </b>" + getString(R.string.Unknown);
        } else {
            presentation = "<b>Total fuel used = </b>" + String.format("%.1f", totalFuel*0.001)+"L";
        }
        return presentation;
    }

    /**
     * 0xFF marks an unknown level; each unit is 0.4 %, so raw 200 gives "80.0%". The leading
     * "<br/>" starts a new line in the rendered text.
     */
    public static String getFuelLevelPresentation(long level, String label) {
        String presentation;
        presentation = "<br/><b>Fuel level(" + label + ") = </b>";
        if(level==0xFF) {
            presentation += getString(R.string.Unknown);
        } else {
            presentation += String.format("%.1f", level*0.4) + "%";
        }
        return presentation;
    }

    /**
     * The instant rate and economy fields are only refreshed when the payload has at least 14
     * bytes, so they may hold older values; length decides whether they are shown.
     */
    class Values extends CharacteristicValues{
        long totalFuel;
        int fuelPrim;
        int fuelSec;

        int FuelRateInstValue;
        int FuelEconomyInstValue;

        int FuelEconomyAveValue;
        int length;
        int totalFuelSA;
        int totalFuelBus;

        @Override
        public String getPresentation() {
            String presentation = "", strVal = "";
            presentation = getFuelTotalPresentation(totalFuel);

            // The source suffix needs a known total and both SA and bus read from the payload.
            // They stay 0xFF below 10 bytes. Bus values other than 0 or 1 add nothing.
            if((values.totalFuel!= 0xFFFFFFFFL) && (totalFuelSA!=0xFF) && (totalFuelBus!=0xFF)) {
                switch(totalFuelBus) {
                    case 0:
                       strVal = "(Source:"+getString(R.string._J1708_Filter)+" SA "+Integer.toString(totalFuelSA)+")";
                       presentation+=strVal;
                       break;
                    case 1:
                        strVal = "(Source:"+getString(R.string._J1939_Filter)+" SA "+Integer.toString(totalFuelSA)+")";
                        presentation+=strVal;
                        break;
                }

            }

            presentation+= ";" + getFuelLevelPresentation(fuelPrim, "pri");
            presentation+= ";" + getFuelLevelPresentation(fuelSec, "sec");

            // 0xFFFF means unknown. Raw divided by 512 gives km/L, and a US default locale
            // multiplies that by 2.3523 for mpg, so raw 1024 gives 2.000 km/L or 4.705 mpg.
            if(FuelEconomyAveValue==0xFFFF) {
                strVal = getString(R.string.Unknown);
            } else {
                if (Locale.getDefault().getCountry().equals("US")) {
                    strVal = String.format("%.3f mpg", (FuelEconomyAveValue / 512.0f) * 2.3523);
                } else {
                    strVal = String.format("%.3f km/L", (FuelEconomyAveValue / 512.0f));
                }
            }
            presentation+= ";" + "<br/><b>Economy = </b>" + strVal+";";

            // Instant values appear only for payloads of 14 bytes or more. The rate uses 0.05 L/h
            // per unit, so raw 300 gives "15.00L/h", and the economy uses the same /512 scaling as
            // the average.
            if(length>=14){
                if(FuelRateInstValue==0xFFFF) {
                    strVal = "Rate(inst)=" + getString(R.string.Unknown);
                } else {
                    strVal = "Rate(inst)=" + String.format("%.2f", FuelRateInstValue*0.05)+"L/h";
                }

                if(FuelEconomyInstValue==0xFFFF) {
                    strVal+="; Ecomony(inst)=" + getString(R.string.Unknown);
                } else {
                    if (Locale.getDefault().getCountry().equals("US")) {
                        strVal += String.format("; Ecomony(inst)=%.3f mpg", (FuelEconomyInstValue / 512.0f) * 2.3523);
                    } else {
                        strVal += String.format("; Ecomony(inst)=%.3f km/L", (FuelEconomyInstValue / 512.0f));
                    }
                }
                presentation+="; " + strVal;
            }
            return presentation;
        }
    }

    /**
     * Layout: uint32 total fuel at 0, primary and secondary levels at 4 and 5, uint16 average
     * economy at 6, then the optional SA and bus at 8–9 and the instant rate and economy at 10–13.
     * The mask keeps a UINT32 above Integer.MAX_VALUE positive in the long.
     */
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        values.totalFuel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,0) & 0xFFFFFFFFL;
        values.fuelPrim = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,4);
        values.fuelSec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,5);
        values.FuelEconomyAveValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,6);
        // Stored so getPresentation can decide whether the instant fields were read from this
        // packet.
        values.length = characteristic.getValue().length;

        // Reset before the length check so that a short packet does not keep SA and bus from an
        // earlier longer one, and so that getPresentation skips the source suffix.
        values.totalFuelSA = 0xFF;
        values.totalFuelBus = 0xFF;
        if(characteristic.getValue().length>=10) {
            values.totalFuelSA = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
            values.totalFuelBus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
        }
        if(characteristic.getValue().length>=14){
            // instant rate and economy
            values.FuelRateInstValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,10);
            values.FuelEconomyInstValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,12);
        }
        return values;
    }

    /**
     * The fixed display name is passed up together with the caller's order value.
     */
    public FuelInfoCharacteristicDescription(int order) {
        super("Fuel Info (1a05)", order);
    }

}
