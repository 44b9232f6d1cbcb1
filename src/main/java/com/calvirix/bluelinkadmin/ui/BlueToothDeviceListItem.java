package com.calvirix.bluelinkadmin.ui;

import android.bluetooth.BluetoothDevice;

public class BlueToothDeviceListItem {
    /**
     * Constructor:
     * @param btDevice: Bluetooth device
     * @param rssi: RSSI
     */
    public BlueToothDeviceListItem(BluetoothDevice btDevice, int rssi) {
        this.btDevice = btDevice;
        this.rssi = rssi;
    }

    // bluetooth device
    public BluetoothDevice btDevice;
    // RSSI value
    private int rssi;

    /**
     * String for display in UI
     * @return Display string
     */
    @Override
    public String toString() {
        // A null device shows a fixed placeholder instead of throwing.
        if (btDevice == null) {
            return "DUMMY BT DEVICE";
        } else {
            // Two display lines: name, then address and RSSI, e.g. "... -60dBm"; a null name
            // prints as "null".
            return btDevice.getName() + "\n"
                    + btDevice.getAddress() + "  " + rssi + "dBm";
        }
    }
}
