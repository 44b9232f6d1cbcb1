/*
 * Decodes the bus-detection status payload into one shared value object and, on every decode,
 * broadcasts the config-saving result as an Intent through MainTabActivity.getInstance().
 * getPresentation turns the status bits into J1939, J1708 and OBDII detection text, and
 * getConfigSavingStatusDescription turns bits 11 to 15 into a config-saving message. A status of
 * 65535 means the payload had fewer than 4 bytes; it suppresses both the detection text and the
 * saving result.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.calvirix.bluelinkadmin.activities.MainTabActivity;

/**
 * Characteristic to view and save JBUS detected status value
 *
 */

public class StatusCharacteristicDescription extends TextCharacteristicDescription{
    /**
     * Receivers of this action read an int under EXTRA_CONFIG_SAVING_RESULT: a value from
     * GetConfigSavingStatus, or VALUE_NOT_SET.
     */
    public static final String ACTION_STATUS_CHANGED = "action_status_changed";
    public static final String EXTRA_CONFIG_SAVING_RESULT = "extra_status_changed";

    /**
     * The CONFIG_SAVING_RESULT codes 0 to 4 match the 3-bit field in status bits 11 to 13. Codes 5
     * to 7 have no constant.
     */
    public class JbusDetectedStatusValue extends CharacteristicValues {
        public static final int CONFIG_SAVING_RESULT_NOT_REQUESTED = 0;
        public static final int CONFIG_SAVING_RESULT_SAVED_1 = 1;
        public static final int CONFIG_SAVING_RESULT_SAVED_2 = 2;
        public static final int CONFIG_SAVING_RESULT_FAILED_1 = 3;
        public static final int CONFIG_SAVING_RESULT_FAILED_2 = 4;
        public static final int VALUE_NOT_SET = -1;


        public int odometerSA;
        public int odometerBus;
        public int status;

        /**
         * The parameter order is bus, then SA, then status, which differs from the field order.
         */
        public void setValues(int BusSource, int SA, int status) {
            this.odometerBus = BusSource;
            this.odometerSA = SA;
            this.status = status;
        }

        /**
         * Returns VALUE_NOT_SET (-1) for an unset status, for the 65535 of a packet too short to
         * carry one, and when bit 14 is clear. Callers cannot tell these cases apart.
         */
        public int GetConfigSavingStatus() {
            // wrong or missing status value
            if(status==VALUE_NOT_SET || status==65535) return VALUE_NOT_SET;

            // Worked example: status 0x4800 has bit 14 set, and (0x4800 >> 11) & 7 = 1, which is
            // CONFIG_SAVING_RESULT_SAVED_1.
            int configSavingStatus = VALUE_NOT_SET;
            // if bit 14 is set, then config saving was executed for specified bus
            if((status&0x4000)!=0) {
                configSavingStatus = (status >> 11)&0x07;
            }
            return configSavingStatus;
        }

        /**
         * Returns an empty string when bit 14 is clear or the status is missing (65535). Otherwise
         * each line is prefixed with "\r\n". Bit 15 takes precedence over the bits 11–13 result.
         */
        public String getConfigSavingStatusDescription() {
            String strVal = "";

            String result = null;
            if((status&0x4000)>0 && status!=65535) { // configuration result valid
                // default config applied
                if((status&0x8000)>0)
                    strVal += "\r\nDefault configuration applied";
                else{
                    // Codes 5 to 7 leave result null, so nothing is appended. For example, 0xC000
                    // yields only the default-configuration line whatever bits 11 to 13 hold.
                    int configResult = GetConfigSavingStatus();
                    switch(configResult) {
                        case CONFIG_SAVING_RESULT_NOT_REQUESTED:
                            result = "Configuration was not changed";
                            break;
                        case CONFIG_SAVING_RESULT_SAVED_1:
                        case CONFIG_SAVING_RESULT_SAVED_2:
                            result = "Configuration saved";
                            break;
                        case CONFIG_SAVING_RESULT_FAILED_1:
                        case CONFIG_SAVING_RESULT_FAILED_2:
                            result = "Configuration saving failed";
                            break;
                    }
                    if(result!=null) {
                        strVal += "\r\n" + result;
                    }
                }
            }
            return strVal;
        }

        @Override
        public String getPresentation() {
            String strVal = "";
            // Bit 0 is J1939 detection, bits 1 and 2 the bit rate (1 is 250K, 2 is 500K) and bits
            // 3 and 4 the ACK mode. For example, 0x000B renders "Detected (BR=250K,ACK not
            // required) ", and unlisted field values add nothing.
            if (values.status != 65535) {
                strVal += "<b>J1939:</b>";
                if ((values.status & 0x01) == 0x01) {
                    strVal += "Detected (";
                    switch ((values.status >> 1) & 3) {
                        case 1:
                            strVal += "BR=250K,";
                            break;
                        case 2:
                            strVal += "BR=500K,";
                            break;
                    }
                    switch ((values.status >> 3) & 3) {
                        case 1:
                            strVal += "ACK not required";
                            break;
                        case 2:
                            strVal += "ACK required ";
                            break;
                    }
                    strVal += ") ";
                } else {
                    strVal += "Not detected";
                }
                strVal += "<br/><b>J1708:</b> ";
                // Bit 5 is J1708 detection, and its line is always shown when the status is
                // present.
                if ((values.status & 0x20) == 0x20)
                    strVal += "Detected ";
                else {
                    strVal += "Not detected ";
                }
                // Bit 6 gates the whole OBDII line. Bits 7 to 9 choose the protocol, and values 6
                // and 7 leave only the label.
                if ((values.status & 0x40) > 0) {
                    strVal += "<br/><b>OBDII:</b>";
                    switch ((values.status >> 7) & 7) {
                        case 0:
                            strVal += "Not detected ";
                            break;
                        case 1:
                            strVal += "CAN 11/500 detected ";
                            break;
                        case 2:
                            strVal += "CAN 29/500 detected ";
                            break;
                        case 3:
                            strVal += "CAN 11/250 detected ";
                            break;
                        case 4:
                            strVal += "CAN 29/250 detected ";
                            break;
                        case 5:
                            strVal += "K-Line detected ";
                            break;
                    }
                }
            }
            return strVal;
        }
    }

    private  JbusDetectedStatusValue values = new JbusDetectedStatusValue();

    @Override
    public  JbusDetectedStatusValue getValues() {
        return values;
    }

    /**
     * Always true, so this characteristic is set up for notifications.
     */
    public boolean notificationEnabled(){
        return true;
    }

    public StatusCharacteristicDescription(String name, int order){
        super(name, order);
    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        // Byte 1 is read as a signed bus value and byte 0 as an unsigned source address.
        int BusSource = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8,1);
        int SourceAddress = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);


        // 65535 stays as the missing-status marker unless bytes 2 and 3 are present.
        int status = 65535;
        if (characteristic.getValue().length >= 4) {
            status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
        }
        values.setValues(BusSource, SourceAddress, status);

        // Sent on every decode, including when the result is VALUE_NOT_SET, so receivers must
        // handle -1.
        Intent i = new Intent(ACTION_STATUS_CHANGED);
        i.putExtra(EXTRA_CONFIG_SAVING_RESULT, values.GetConfigSavingStatus());
        // notification about config changes
        MainTabActivity.getInstance().sendBroadcast(i);

        return values;
    }
}
