/*
 * Immutable pair of an odometer filter's bus type and source address, fixed at construction.
 */
package com.calvirix.bluelinkadmin.device;

public class OdometerFilterValue {
	
    public final int busType;
    public final int sourceAddress;

    public OdometerFilterValue(int busType, int sourceAddress) {
        this.busType = busType;
        this.sourceAddress = sourceAddress;
    }

}
