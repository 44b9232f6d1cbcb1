/*
 * Launcher activity that asks for location and Bluetooth scan and connect permissions and shows
 * the device list fragment. When that fragment reports a tapped device, it creates and starts the
 * shared connection manager and then opens MainTabActivity, which reads the manager from the
 * static btManager field.
 */
package com.calvirix.bluelinkadmin.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.device.BlueToothConnectionManager;
import com.calvirix.bluelinkadmin.fragments.BlueToothDeviceFragment;

/**
 * Launcher: lists the nearby units and connects to the one the user taps.
 */
public class MainActivity extends Activity implements BlueToothDeviceFragment.OnFragmentInteractionListener {

    /**
     * The connection to the chosen unit, shared with the tab screen and the descriptions.
     */
    public static BlueToothConnectionManager btManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 0);
        // On re-creation the fragment manager restores the list fragment itself, so adding it
        // again would stack a second list.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, BlueToothDeviceFragment.newInstance("", ""))
                    .commit();
        }
    }

    @Override
    public void onFragmentInteraction(BluetoothDevice device) {
        // The manager must exist and be started before the tab screen opens, because
        // MainTabActivity.onCreate reads btManager at once and sets its callbacks on it.
        btManager = new BlueToothConnectionManager(this, device);
        btManager.start();
        startActivity(new Intent(this, MainTabActivity.class));
    }
}
