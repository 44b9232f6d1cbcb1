/*
 * Holds one engine history record reported by the unit and renders it as one line of text. The
 * record ID, a state code, raw UTC seconds, odometer and engine run time are printed as numbers. A
 * position is added only when both coordinates are present.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.readwrite;

import com.calvirix.bluelinkadmin.BTApplication;
import com.calvirix.bluelinkadmin.R;

public class GenericEngineHistoryValue
        extends GenericReadWriteValue
{
    public final int RecordId;
    public final int VehicleState;
    public final long tUtcTime;
    public final long Odometer;
    public final long EngineTotalRunTimeSec;

    public final long Latitude;
    public final long Longitude;

    public GenericEngineHistoryValue(int streamId, int recId, int state, long tUtcTime, long odometer, long engineRunTime, long latitude, long longitude)
    {
        super(streamId);
        RecordId = recId;
        VehicleState = state;
        this.tUtcTime = tUtcTime;
        Odometer = odometer;
        EngineTotalRunTimeSec = engineRunTime;
        Latitude = latitude;
        Longitude = longitude;
    }

    @Override
    public String formatGenericReadWriteValue()
    {
        // 0xFFFF, the highest 16-bit record number, marks an empty slot, so nothing else is
        // printed.
        if(RecordId == 0xFFFF)
            return "Empty";

        String s = "Engine History:RecID=" + Integer.toString(RecordId) + "; State:";
        switch(VehicleState)
        {
            case 0: s += "engine off";
                break;
            case 1: s += "engine on";
                break;
            case 2: s += "moving";
                break;
            case 3: s += "Stopped";
                break;
            // Codes outside 0 to 3 print the localized Unknown string.
            default: s += "state "+ BTApplication.getContext().getString(R.string.Unknown);
        }
        s += ";UTC ";
        // Printed as the raw count of seconds, not converted to a date.
        s += Long.toString(tUtcTime);
        s += ";Odometer ";
        s += Long.toString(Odometer);
        s += ";Eng.run time ";
        s += Long.toString(EngineTotalRunTimeSec);

        // 0x80000000 marks a missing position
        if(Latitude != 0x80000000 && Longitude != 0x80000000)
        {
            long l = Latitude;
            char ch = 'N';
            if(l < 0)
            {
                l = -l;
                ch = 'S';
            }
            s += ";Location (" + ch;
            String fmt = "%.6f";
            // Coordinates are divided by 600000, so 30000000 prints as N50.000000, and -30000000
            // prints as S50.000000 after the sign moves into the letter.
            s += String.format(fmt, (double) l / 60 / 10000);

            l = Longitude;
            ch = 'E';
            if(l < 0)
            {
                l = -l;
                ch = 'W';
            }
            s += " " + ch + String.format(fmt, (double) l / 60 / 10000) + ")";
        }

        return s;
    }
}
