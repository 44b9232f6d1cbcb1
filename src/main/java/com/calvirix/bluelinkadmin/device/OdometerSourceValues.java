/*
 * Holds one odometer reading tagged with its bus type and source address, and formats it for
 * display. getName builds a numeric key from the two tags, and getFriendlyName puts the bus label
 * in place of the number.
 */
package com.calvirix.bluelinkadmin.device;

import com.calvirix.bluelinkadmin.BTApplication;
import com.calvirix.bluelinkadmin.R;

import java.util.Locale;

public class OdometerSourceValues {
    public int busType;
    public int sourceAddress;
    public long distance;
    public boolean selected;

    public String getName() {
        return busType + "-" + sourceAddress;
    }

    public String getFriendlyName() {
        return getBusType(busType) + "-" + sourceAddress;
    }

    public OdometerSourceValues(int busType, int sourceAddress, long distance) {
        this.busType = busType;
        this.sourceAddress = sourceAddress;
        this.distance = distance;
    }

    public String getOdometerPresentation() {
        // 0xFFFFFFFF means unknown. Otherwise each count is 5 m, e.g. 200000 gives 1000.0 km, or
        // 621.4 mi under a US locale.
        if (distance == 0xFFFFFFFFL) {
            return BTApplication.getContext().getString(R.string.Unknown);
        } else {
            // The choice goes by the default locale's country, not its language.
            if (Locale.getDefault().getCountry().equals("US")) {
                return String.format("%.1f mi", distance * 0.005 / 1.609344);
            } else {
                return String.format("%.1f km", distance * 0.005);
            }
        }
    }

    public String getBusType(int busType) {
        String type;
        // Only 0 and 1 have labels; any other value gives Unknown.
        switch (busType) {
            case 0:
                type = "J1708";
                break;
            case 1:
                type = "J1939";
                break;
            default:
                type = BTApplication.getContext().getString(R.string.Unknown);
                break;
        }
        return type;
    }
}
