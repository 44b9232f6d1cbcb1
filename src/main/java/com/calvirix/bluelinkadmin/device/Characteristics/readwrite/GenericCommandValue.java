/*
 * Holds a history request sent to the unit, made of a request ID and a 32-bit parameter, and
 * renders it as text.
 */
package com.calvirix.bluelinkadmin.device.Characteristics.readwrite;

public class GenericCommandValue
    extends GenericReadWriteValue
{
    public int ParameterValue;
    /**
     * structureType is expected to be one of the request IDs in GenericReadWriteValue; any other
     * ID is shown as an unknown command.
     */
    public GenericCommandValue(int structureType, int parameterValue)
    {
        super(structureType);
        ParameterValue = parameterValue;
    }

    public String formatGenericReadWriteValue()
    {
        String type = "Unknown command ";
        switch(StructureType)
        {
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_FULL:
                type = "Get full history ";
                break;
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_UNREAD:
                type = "Get unread history ";
                break;
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_INFO:
                type = "Get history info ";
                break;
            case GenericReadWriteValue.GENERIC_REQUEST_HISTORY_CLEAR:
                type = "Clear history ";
                break;
        }

        // Unknown IDs keep the default text; ID 3 with parameter 10 gives "Get history info ,
        // value 10".
        return type + ", value " + Integer.toString(ParameterValue);
    }

}
