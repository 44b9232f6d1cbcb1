package com.calvirix.bluelinkadmin.device.Characteristics.readwrite;

public class GenericReadWriteValue
{
    public final int StructureType;

    public GenericReadWriteValue(int streamId)
    {
        StructureType = streamId;
    }

    public String formatGenericReadWriteValue()
    {
        return "RW struct ID=" + Integer.toString(StructureType);
    }

    // stream ID's for commands requested by Admin terminal from BL unit
    public static final int GENERIC_REQUEST_HISTORY_FULL = 1;
    public static final int GENERIC_REQUEST_HISTORY_UNREAD = 2;
    public static final int GENERIC_REQUEST_HISTORY_INFO = 3;
    public static final int GENERIC_REQUEST_HISTORY_CLEAR = 4;

    // response report ID's for messages sent from BL unit
    public static final int GENERIC_REPORT_ID_EMPTY = 0;
    public static final int GENERIC_REPORT_ID_HISTORY_RECORD = 129;
    public static final int GENERIC_REPORT_ID_HISTORY_INFO = 130;
}
