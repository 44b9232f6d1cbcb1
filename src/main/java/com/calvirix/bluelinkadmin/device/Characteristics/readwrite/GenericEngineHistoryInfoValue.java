/*
 * Holds the history summary the unit reports, which is record counts plus three times in seconds,
 * and renders it as one line. formatGenericReadWriteValue turns each time into a Date and falls
 * back to the localized Unknown string if that fails. It lists the last, oldest and oldest unread
 * times in that order.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.readwrite;

import com.calvirix.bluelinkadmin.BTApplication;
import com.calvirix.bluelinkadmin.R;

import java.util.Date;

public class GenericEngineHistoryInfoValue
extends GenericReadWriteValue
{
    public final int RecordsTotal;
    public final int RecordsUnread;
    public final int tUtcTimeOldestTotal;
    public final int tUtcTimeOldestUnread;
    public final int tUtcTimeLast;

    public GenericEngineHistoryInfoValue(int streamId, int recTotal, int recUnread, int tUtcTimeOldestTotal, int tUtcTimeOldestUnread, int tUtcTimeLast)
    {
        super(streamId);
        RecordsTotal = recTotal;
        RecordsUnread = recUnread;
        this.tUtcTimeOldestTotal = tUtcTimeOldestTotal;
        this.tUtcTimeOldestUnread = tUtcTimeOldestUnread;
        this.tUtcTimeLast = tUtcTimeLast;
    }

    @Override
    public String formatGenericReadWriteValue()
    {
        // A total of 0xFFFF, which is 65535 when read as 16-bit unsigned, marks an empty report,
        // and nothing else is printed then.
        if(RecordsTotal == 0xFFFF)
            return "Empty";

        String s = "Engine History info: records " +
                Integer.toString(RecordsTotal) + " total, " +
                Integer.toString(RecordsUnread) + "unread; ";

        String tLast = "";
        try
        {
            // Casting to long before the multiply avoids int overflow, so 2000000000 seconds
            // becomes 2000000000000 ms. Each time has its own try, so one failure does not hide
            // the others.
            tLast = new Date(((long)tUtcTimeLast) * 1000).toString();
        }
        catch(Throwable t){
            tLast = BTApplication.getContext().getString(R.string.Unknown);
        }
        s += "time: last " + tLast;
        String tOldestTotal = "";
        try
        {
            tOldestTotal = new Date(((long)tUtcTimeOldestTotal) * 1000).toString();
        }
        catch(Throwable t){
            tOldestTotal = BTApplication.getContext().getString(R.string.Unknown);
        }
        s += ",oldest " + tOldestTotal;

        String tOldestUnread = "";
        try
        {
            tOldestUnread = new Date(((long)tUtcTimeOldestUnread) * 1000).toString();
        }
        catch(Throwable t){
            tOldestUnread = BTApplication.getContext().getString(R.string.Unknown);
        }
        s += ",unread " + tOldestUnread;

        return s;
    }
}
