/*
 * Decodes the odometer and engine-hours payload into one shared Values object and renders
 * distance, its bus source and optional engine hours as HTML-tagged text. The decode step fills
 * the fields, and getPresentation formats them with the two static helpers, which convert units
 * according to the default locale.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.R;

import java.util.Locale;

public class OdometerAndEngineHoursCharacteristicDescription extends TextCharacteristicDescription {

    private Values values = new Values();

    @Override
    public Values getValues() {
        return values;
    }

    /**
     * 0xFFFFFFFF is unknown. Each unit is 0.005 km, so raw 200000 gives "1000.0 km", or "621.4 mi"
     * when the default locale's country is US.
     */
    public static String getOdometerPresentation(long distance) {
        String presentation;
        if(distance==0xFFFFFFFFL) {
            presentation = "<b>ODO = </b>" + getString(R.string.Unknown);
        } else {
            if (Locale.getDefault().getCountry().equals("US")) {
                presentation = "<b>ODO = </b>" + String.format("%.1f mi", (distance * 0.005 / 1.609344));
            } else {
                presentation = "<b>ODO = </b>" + String.format("%.1f km", distance * 0.005);
            }
        }
        return presentation;
    }

    /**
     * The run time is in seconds: 3725 splits into 1 h, 2 m and 5 s. Hours are not folded into
     * days, and a zero seconds part is left out.
     */
    public static String getEngineRunTimePresentation(long runTime) {
        String presentation;
        if(runTime==0xFFFFFFFFL) {
            presentation = "<br/><b>Engine hours = </b>" + getString(R.string.Unknown);
        } else {
            long hours = runTime/3600;
            long minutes = (runTime-hours*3600)/60;
            long seconds = runTime%60;
            presentation = "<br/><b>Engine hours = </b>"+Long.toString(hours)+"h "+Long.toString(minutes)+"m";
            if(seconds>0)
                presentation +=" "+Long.toString(seconds)+"s";
        }
        return presentation;
    }

    class Values extends CharacteristicValues{
        long distance;
        int source;
        int busType;
        long totalRuntime;
        int length;

        @Override
        public String getPresentation() {
            String presentation = "";
            presentation = getOdometerPresentation(distance);
            // Bus type 0, 1 and 2 get a name, and any other value shows the Unknown string. The
            // source address is printed in every case.
            String busTypeStr = getString(R.string.Unknown);
            switch (busType){
                case 0:
                    busTypeStr = "J1708";
                    break;
                case 1:
                    busTypeStr = "J1939";
                    break;
                case 2:
                    busTypeStr = "OBDII";
                    break;
                default:
                    break;
            }
            presentation+="(Source:"+busTypeStr+" SA "+Integer.toString(source)+")";
            // Engine hours are shown only when the packet had at least 10 bytes, since
            // totalRuntime otherwise holds an older value.
            if(length>=10) {
                presentation += ";" + getEngineRunTimePresentation(totalRuntime) + ";";
            }
            return presentation;
        }
    }

    /**
     * Layout: uint32 distance at 0, source address at 4, bus type at 5, and an optional uint32 run
     * time at 6 for payloads of 10 bytes or more.
     */
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        values.length = characteristic.getValue().length;
        values.distance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,0) & 0xFFFFFFFFL;
        values.source = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,4);
        values.busType = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,5);
        if(characteristic.getValue().length>=10){
            values.totalRuntime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,6) & 0xFFFFFFFFL;
        }
        return values;
    }

    /**
     * The fixed display name is passed up together with the caller's order value.
     */
    public OdometerAndEngineHoursCharacteristicDescription(int order) {
        super("Odometer (filtered) and engine hours (1a04)", order);
    }

}
