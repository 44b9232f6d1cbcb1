/*
 * Decodes the RPM and speed payload, with optional load, oil pressure and boost, into one shared
 * Values object whose own methods format each reading as HTML-tagged text. getCharacteristicValue
 * picks the RPM source by payload length, and getPresentation adds the three extra readings only
 * when the stored length shows they were read.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.R;

import java.util.Locale;

public class RpmAndSpeedCharacteristicDescription extends TextCharacteristicDescription {

    /**
     * rpm and Speed hold raw units: the formatters apply 0.25 rpm per unit and 1/256 km/h per
     * unit.
     */
    public class Values extends  CharacteristicValues{
        public int rpm;
        public int Speed;

        int EngineOilPressureValue;
        int BoostPressureValue;
        int EngineLoadValue;
        int length;

        @Override
        public String getPresentation() {
            String strVal = "";
            strVal = getRpmPresentation(rpm);
            strVal += ";"+getSpeedPresentation(Speed);
            // Load, oil pressure and boost are shown only for payloads of 7 bytes or more, because
            // the fields otherwise keep values from an older packet.
            if(length>=7){
                strVal += ";"+getEngineLoadPresentation();
                strVal += ";"+getEngineOilPressurePresentation();
                strVal += ";"+getBoostPressurePresentation()+";";
            }
            return strVal;
        }

        /**
         * 0xFFFF means unknown; otherwise raw 3200 times 0.25 gives "800".
         */
        public String getRpmPresentation(int rpm){
            String strVal = "";
            if(rpm==0xFFFF) {
                strVal = "<b>RPM = </b>"+getString(R.string.Unknown);
            } else {
                strVal = "<b>RPM = </b>"+String.format("%.0f", rpm*0.25);
            }
            return strVal;
        }

        /**
         * 0xFFFF means unknown. Raw 25600 divided by 256 gives 100.0 km/h, shown as 62.1 mph when
         * the default locale's country is US.
         */
        public String getSpeedPresentation(int speed){
            String strVal = "";
            if(speed==0xFFFF) {
                strVal = "<br/><b>Speed = </b>"+getString(R.string.Unknown);
            } else {
                if (Locale.getDefault().getCountry().equals("US")) {
                    strVal = "<br/><b>Speed = </b>"+String.format("%.1f mph", (speed / 256.0f)/1.609344);
                } else {
                    strVal = "<br/><b>Speed = </b>"+String.format("%.1f km/h", (speed / 256.0f));
                }
            }
            return strVal;
        }

        /**
         * 0xFF means unknown; otherwise the raw byte is shown directly as a percentage.
         */
        public String getEngineLoadPresentation() {
            String strVal="";
            if(EngineLoadValue==0xFF) {
                strVal = "<br/><b>Load = </b>"+getString(R.string.Unknown);
            } else {
                strVal = "<br/><b>Load = </b>"+Integer.toString(EngineLoadValue)+"%";
            }
            return strVal;
        }

        /**
         * Each unit is 4 kPa, so raw 100 gives "400kPa"; 0xFF means unknown.
         */
        public String getEngineOilPressurePresentation() {
            String strVal="";
            if(EngineOilPressureValue==0xFF) {
                strVal = "<br/><b>Oil pressure = </b>"+getString(R.string.Unknown);
            } else {
                strVal = "<br/><b>Oil pressure = </b>"+Integer.toString(EngineOilPressureValue*4)+"kPa";
            }
            return strVal;
        }

        /**
         * Each unit is 2 kPa, so raw 50 gives "100kPa"; 0xFF means unknown.
         */
        public String getBoostPressurePresentation() {
            String strVal="";
            if(BoostPressureValue==0xFF) {
                strVal = "<br/><b>Intake Manifold(boost) pressure = </b>"+getString(R.string.Unknown);
            } else {
                strVal = "<br/><b>Intake Manifold(boost) pressure = </b>"+Integer.toString(BoostPressureValue*2)+"kPa";
            }
            return strVal;
        }
    }

    Values values = new Values();

    public CharacteristicValues getValues(){
        return values;
    }

    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        values.rpm = 0xFFFF;
        values.length = characteristic.getValue().length;
        // With 9 or more bytes, the uint16 at offset 7 is taken directly. Shorter payloads use
        // offset 0 halved unless it is 0xFFFF, so raw 6400 becomes 3200 and then displays as 800
        // rpm.
        if(characteristic.getValue().length>=9) {
            values.rpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
        } else {
            values.rpm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            if(values.rpm!=0xFFFF) {
                values.rpm = values.rpm / 2;
            }
        }
        values.Speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,2);
        // Load, oil pressure and boost occupy single bytes 4 to 6.
        if(characteristic.getValue().length>=7) {
            values.EngineLoadValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,4);
            values.EngineOilPressureValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,5);
            values.BoostPressureValue =  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,6);
        }
        return values;
    }

    /**
     * The fixed display name is passed up together with the caller's order value.
     */
    public RpmAndSpeedCharacteristicDescription(int order) {
        super("RPM,speed,load etc.(1a02)", order);
    }

}
