/*
 * Decodes the generic record characteristic, which carries both history requests and the unit's
 * history reports, into typed value objects and formats them for display. The first byte selects
 * the structure. Request IDs become GenericCommandValue, a long enough history record becomes
 * GenericEngineHistoryValue, a long enough info report becomes GenericEngineHistoryInfoValue, and
 * anything else becomes a plain GenericReadWriteValue. Each read stores the parsed object in the
 * shared values object, whose presentation goes through the static formatter.
 * setCharacteristicValue packs a command back into five bytes on the characteristic, and
 * isEditable reports false.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.readwrite;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicValues;

public class GenericReadWriteDescription
       extends CharacteristicDescription
{
    private Values values = new Values();
    /**
     * The caption is fixed, so only the index differs between instances.
     */
    public GenericReadWriteDescription(int index)
    {
        super("Generic record r/w (1a11)", index);
    }

    public static GenericReadWriteValue getGenericReadWriteValue(BluetoothGattCharacteristic ch)
    {
        int streamId = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        // Multi-byte fields below are read little-endian, as getIntValue does for every format.
        int dataSize = ch.getValue().length;
        switch(streamId)
        {
            // stream ID's for commands requested by Admin terminal from BL unit
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_FULL:
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_UNREAD:
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_INFO:
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_CLEAR:
            {
                // Requests shorter than 5 bytes get parameter 0, and {3, 10, 0, 0, 0} gives a
                // history info request with parameter 10.
                int parameterValue = ch.getValue().length >= 5 ? ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1) : 0;
                return new GenericCommandValue(streamId, parameterValue);
            }
             case GenericReadWriteValue.GENERIC_REPORT_ID_HISTORY_RECORD:
             {
                 // 16 bytes cover the ID (0), record number (1-2), state (3), time (4-7), odometer
                 // (8-11) and run time (12-15); shorter records fall back to a plain value.
                 if(dataSize >= 16) {

                     int historyRecNum = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                     int state = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);

                     // unsigned long conversion
                     long utcTime = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4) & 0xFFFFFFFFL;
                     long odometer = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 8) & 0xFFFFFFFFL;
                     long engineRunTime = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 12) & 0xFFFFFFFFL;
                     long latitude = 0x80000000;
                     long longitude = 0x80000000;
                     // The position takes bytes 16-23; without them both coordinates keep the
                     // 0x80000000 marker, so no location is printed.
                     if (dataSize >= 24) {
                         // signed, so that south/west positions and the missing-position marker are kept
                         latitude = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 16);
                         longitude = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 20);
                     }

                     return new GenericEngineHistoryValue(streamId, historyRecNum, state, utcTime, odometer, engineRunTime, latitude, longitude);
                 }
                 else
                 {
                     return new GenericReadWriteValue(streamId);
                 }
              }
              case GenericReadWriteValue.GENERIC_REPORT_ID_HISTORY_INFO:
              {
                  // 17 bytes cover the ID (0), total (1-2), unread (3-4) and three signed times at
                  // offsets 5, 9 and 13.
                  if(ch.getValue().length >= 17)
                  {
                      int recordsTotal = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                      int recordsUnread = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3);
                      int utcTimeOldestTotal = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 5);
                      int utcTimeOldestUnread = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 9);
                      int utcTimeLast = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, 13);
                      return new GenericEngineHistoryInfoValue(streamId, recordsTotal, recordsUnread, utcTimeOldestTotal, utcTimeOldestUnread, utcTimeLast);
                  }
                  else
                      return new GenericReadWriteValue(streamId);
              }
        }
        // Unlisted IDs end here with a plain value, which the formatter shows as "Service #n".
        return new GenericReadWriteValue(streamId);
    }

    public static String formatGenericReadWriteValue(GenericReadWriteValue val)
    {
        // Request and report IDs go to the object's own formatter, so a short history record,
        // which is parsed as a plain value with ID 129, prints as "RW struct ID=129".
        switch(val.StructureType)
        {
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_FULL:
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_UNREAD:
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_INFO:
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_CLEAR:
                return val.formatGenericReadWriteValue();
            case GenericReadWriteValue.GENERIC_REPORT_ID_EMPTY:
                return "Empty";
            case GenericReadWriteValue.GENERIC_REPORT_ID_HISTORY_INFO:
            case GenericReadWriteValue.GENERIC_REPORT_ID_HISTORY_RECORD:
                return val.formatGenericReadWriteValue();
            default:
                return "Service #" + Integer.toString(val.StructureType);
        }
    }

    class Values extends CharacteristicValues
    {
        GenericReadWriteValue value;

        @Override
        public String getPresentation()
        {
            return formatGenericReadWriteValue(value);
        }
    }

    @Override
    public Values getValues()
    {
        return values;
    }

    @Override
    protected CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic ch)
    {
        GenericReadWriteValue val = getGenericReadWriteValue(ch);
        if(val == null)
            return null;
        values.value = val;
        return values;
    }

    protected GenericCommandValue getGenericWriteValue(BluetoothGattCharacteristic ch)
    {
        // Reads a 16-bit command at offset 0 and a 32-bit parameter at offset 2, so the
        // characteristic needs at least 6 bytes for both reads.
        int command = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int parameterVal = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 2);
        return new GenericCommandValue(command, parameterVal);
    }

    @Override
    public boolean setCharacteristicValue(BluetoothGattCharacteristic ch, Object value)
    {
        GenericCommandValue val = (GenericCommandValue)value;
        // One byte of structure type comes first, then the parameter least significant byte first,
        // so type 3 with parameter 258 gives {3, 2, 1, 0, 0}; only the low 8 bits of the type are
        // kept.
        final byte[] bval = new byte[]{(byte) val.StructureType, (byte) val.ParameterValue, (byte) (val.ParameterValue >> 8),
                (byte) (val.ParameterValue >> 16), (byte) (val.ParameterValue >> 24)};
        ch.setValue(bval);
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

    @Override
    public boolean notificationEnabled() { return true; }


}
