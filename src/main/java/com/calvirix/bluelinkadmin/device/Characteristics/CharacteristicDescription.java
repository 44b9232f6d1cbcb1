/*
 * Base for one list row that turns a BLE GATT characteristic into text. Subclasses decode the raw
 * bytes in getCharacteristicValue. updateView stores the decoded CharacteristicValues and redraws
 * the row if getView has attached one. setView shows the name; while no values exist it shows a
 * loading text, otherwise the edit button when editable and the HTML from getPresentation. Static
 * helpers format common vehicle bus readings with fixed scale factors and an all-ones Unknown
 * value, and compareTo sorts rows by order.
 */
package com.calvirix.bluelinkadmin.device.Characteristics;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.StringRes;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.BTApplication;
import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;

import java.util.Date;

public abstract class CharacteristicDescription implements Comparable<CharacteristicDescription> {
    protected MainTabActivity rootActivity;
    protected View view;
    private String name;
    /**
     * Null until the first updateView with a non-null characteristic; setView shows a loading text
     * while it is null.
     */
    CharacteristicValues values;
    /**
     * When set, setView hides the whole row instead of filling it.
     */
    public boolean noView;

    public int getOrder() {
        return order;
    }

    private int order;

    public CharacteristicDescription(String name, int order) {
        this.name = name;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    protected abstract CharacteristicValues getCharacteristicValue(BluetoothGattCharacteristic characteristic);

    public MainTabActivity getActivity() {
        return rootActivity;
    }

    /**
     * Resolves through the application context, so static helpers and inner value classes can read
     * strings without an activity.
     */
    protected static String getString(@StringRes int resourceId) {
        return BTApplication.getContext().getResources().getString(resourceId);
    }

    public static String getRpmPresentation(int rpmValue) {
        // 0.25 rpm per count, e.g. 3200 gives RPM=800.
        return ((rpmValue == 65535) ? "RPM=" + getString(R.string.Unknown) : String.format("RPM=%.0f", rpmValue * 0.25));
    }

    public static String getSpeedPresentation(int speedValue) {
        // 1/256 km/h per count, e.g. 25600 gives 100.0 km/h.
        return ((speedValue == 65535) ? "Speed=" + getString(R.string.Unknown) : "Speed=" + String.format("%.1f", (double) speedValue / 256) + " km/h");
    }

    public static String getEngineLoadPresentation(int loadValue) {
        return ((loadValue == 255) ? "Load=" + getString(R.string.Unknown) : "Load=" + Integer.toString(loadValue) + "%");
    }

    public static String getEngineOilPressurePresentation(int pressureValue) {
        // 4 kPa per count, e.g. 100 gives 400kPa; the boost helper below uses 2 kPa per count.
        return ((pressureValue == 255) ? "Oil pressure=" + getString(R.string.Unknown) : "Oil pressure=" + Integer.toString(pressureValue * 4) + "kPa");
    }

    static String getBoostPressurePresentation(int pressureValue) {
        return ((pressureValue == 255) ? "Intake Manifold(boost) pressure=" + getString(R.string.Unknown) : "Intake Manifold(boost) pressure=" + Integer.toString(pressureValue * 2) + "kPa");
    }

    public static String getOdometerPresentation(long distanceValue) {
        // Takes a long so the unsigned 32-bit Unknown value 0xFFFFFFFF fits; 5 m per count, e.g.
        // 200000 gives 1000.0km.
        return ((distanceValue == 0xFFFFFFFFL) ? "ODO=" + getString(R.string.Unknown) : "ODO=" + String.format("%.1f", distanceValue * 0.005) + "km");
    }

    public static String getFuelTotalPresentation(long value) {
        // 0.001 L per count, e.g. 12345 gives 12.3L.
        return ((value == 0xFFFFFFFFL) ? "Total fuel used=" + getString(R.string.Unknown) : "Total fuel used=" + String.format("%.1f", value * 0.001) + "L");
    }

    public static String getEngineRunTimePresentation(long value) {
        String runTimePresentation;
        if (value == 0xFFFFFFFFL) {
            runTimePresentation = "Engine hours=" + getString(R.string.Unknown);
        } else {
            // Splits seconds, e.g. 3725 gives 1h 2m 5s. The seconds part is left out when it is
            // zero.
            long hours = value / 3600;
            long minutes = (value - 3600 * hours) / 60;
            long seconds = value % 60;

            runTimePresentation = "Engine hours=" + Long.toString(hours) + "h " + Long.toString(minutes) + "m";
            if (seconds > 0) {
                runTimePresentation += " " + Long.toString(seconds) + "s";
            }
        }
        return runTimePresentation;
    }

    public static String getFuelLevelPresentation(long value, String slotName) {
        // 0.4% per count, e.g. 125 gives 50.0%.
        return ((value == 0xFF) ? "Fuel level(" + slotName + ")=" + getString(R.string.Unknown) : "Fuel level(" + slotName + ")=" + String.format("%.1f", value * 0.4) + "%");
    }

    public static String getJbusStatePresentation(int value, int timeStateSet) {
        String result;
        // States 0 to 3 are known. Any other value returns at once, without the since-time.
        switch (value) {
            case 0:
                result = "State=Engine " + getString(R.string.Off);
                break;
            case 1:
                result = "State=Engine " + getString(R.string.On);
                break;
            case 2:
                result = "State=" + "Moving ";
                break;
            case 3:
                result = "State=" + "Stopped ";
                break;
            default:
                result = "State=" + CharacteristicDescription.getString(R.string.Unknown);
                return result;
        }
        if (timeStateSet > 0) {
            // The time is in Unix seconds; it is widened to long before the multiply by 1000, so
            // large values don't overflow int.
            result += " (since " + new Date((long)timeStateSet * 1000).toString() + ")";
        }
        return result;
    }

    public static String getLocationPresentation(int latitude, int longitude) {
        String latitudePresentation;
        String longitudePresentation;

        // Integer.MIN_VALUE in either coordinate means unknown. The check comes before the
        // negations below, so MIN_VALUE is never negated.
        if (latitude == Integer.MIN_VALUE || longitude == Integer.MIN_VALUE) {
            latitudePresentation = "Location=" + getString(R.string.Unknown);
            return latitudePresentation;
        }
        char latitudeChar = 'N';
        if (latitude < 0) {
            latitude = -latitude;
            latitudeChar = 'S';
        }
        char longitudeChar = 'E';
        if (longitude < 0) {
            longitude = -longitude;
            longitudeChar = 'W';
        }

        // Units of 1/600000 degree, e.g. 22206000 / 60 / 10000 gives 37.010000.
        latitudePresentation = String.format("%.6f", (double) latitude / 60 / 10000);
        longitudePresentation = String.format("%.6f", (double) longitude / 60 / 10000);

        return "Location=(" + latitudeChar + latitudePresentation + " " + longitudeChar + longitudePresentation + ")";
    }

    @Override
    public int compareTo(CharacteristicDescription o) {
        // Ascending by order, e.g. order 2 sorts before order 5.
        return order - o.order;
    }

    /**
     * Default for rows with no notifications; subclasses override it to return true.
     */
    public boolean notificationEnabled() {
        return false;
    }

    /**
     * Null by default; subclasses return their own decoded values.
     */
    public CharacteristicValues getValues() {
        return null;
    }

    BluetoothGattCharacteristic characteristic;

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public abstract boolean isEditable();
    public abstract String getEditButtonString();
    /**
     * By default the write is refused and false is returned.
     */
    public boolean setCharacteristicValue(BluetoothGattCharacteristic characteristic, Object newValue) {
        return false;
    }

    /**
     * Detaches the row, so a later updateView only stores values and no longer draws into a
     * recycled view.
     */
    public void resetView() {
        view = null;
    }

    public View getView(MainTabActivity mainTabActivity, View convertView) {
        rootActivity = mainTabActivity;
        // A recycled view is reused only if it is tagged with this description. Otherwise
        // simple_item is inflated and tagged, so a row from another entry never shows stale
        // fields.
        if (convertView == null || convertView.getTag() != this) {
            convertView = rootActivity.getLayoutInflater().inflate(R.layout.simple_item, null);
            convertView.setTag(this);
        }
        view = convertView;
        setView();
        return view;
    }

    protected void setView() {
        if (view == null) return;

        if (noView) {
            view.setVisibility(View.GONE);
            return;
        }

        TextView textView = view.findViewById(R.id.textViewHeader);
        TextView textValue = view.findViewById(R.id.textViewValue);
        Button buttonEdit = view.findViewById(R.id.buttonEdit);

        textView.setText(getName());
        // No decoded values yet: hide the edit button and show a placeholder.
        if (values == null) {
            buttonEdit.setVisibility(View.GONE);
            textValue.setText("Loading....");
        } else {
            if (isEditable()) {
                buttonEdit.setVisibility(View.VISIBLE);
                buttonEdit.setText(getEditButtonString());
            } else {
                buttonEdit.setVisibility(View.GONE);
            }
            textValue.setText(Html.fromHtml(values.getPresentation()));
        }
    }

    /**
     * A null characteristic keeps the previous values and only redraws.
     */
    public void updateView(BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            values = getCharacteristicValue(characteristic);
        }
        if (view != null) setView();
    }

    public enum Type {
        ANY,
        JBUS_A,
        JBUS_B,
    }
}
