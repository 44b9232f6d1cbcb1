package com.calvirix.bluelinkadmin.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.ui.BlueToothDeviceListItem;

import java.util.HashMap;
import java.util.Map;

/**
 * A fragment listing nearby BlueLink and BlueSTX Bluetooth devices.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnFragmentInteractionListener}
 * interface.
 */
public class BlueToothDeviceFragment extends Fragment implements AbsListView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private boolean isScanning;
    private Menu menu;

    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    private Map<String, BluetoothDevice> ITEM_MAP = new HashMap<>();

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private ArrayAdapter<BlueToothDeviceListItem> mAdapter;

    BroadcastReceiver mReceiver;

    public static BlueToothDeviceFragment newInstance(String param1, String param2) {
        BlueToothDeviceFragment fragment = new BlueToothDeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BlueToothDeviceFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1);

        // Create a BroadcastReceiver for found devices and discovery start/finish.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Discovery has found a device. Get the BluetoothDevice
                    // object and its info from the Intent.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = device.getName();

                    // Only devices whose name starts with "bluelink" or "bluestx", in any letter
                    // case, are listed. Devices that report no name are skipped.
                    if(deviceName != null && (deviceName.toLowerCase().startsWith("bluelink") ||
                            deviceName.toLowerCase().startsWith("bluestx"))) {
                        addBlueToothDevice(device, rssi);
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    isScanning = true;
                    // The title and empty text are set on the UI thread. setEmptyText needs
                    // mListView, so it must only run after onCreateView.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEmptyText("Searching for BlueLink or BlueSTX devices...");
                            updateMenuTitles();
                        }
                    });
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    isScanning = false;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEmptyText("No active BlueLink or BlueSTX devices found.");
                            updateMenuTitles();
                        }
                    });
                }
            }
        };

        // Register the BroadcastReceiver
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND)); // Don't forget to unregister during onDestroy
        // One receiver is registered once per action. onReceive checks the action to tell them
        // apart.
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a fresh scan and empties the current list.
        scanBlueToothDevices();
    }

    private void scanBlueToothDevices() {
        // The adapter and ITEM_MAP are cleared together. If only the adapter were cleared, devices
        // still in the map would never be listed again.
        mAdapter.clear();
        ITEM_MAP.clear();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null){
            bluetoothAdapter.startDiscovery();
            // The flag is set at once so the menu title changes without waiting for
            // ACTION_DISCOVERY_STARTED, which sets it again. With no Bluetooth adapter, nothing is
            // scanned and the title stays as it was.
            isScanning = true;
            updateMenuTitles();
        }
    }

    private void addBlueToothDevice(BluetoothDevice device, int rssi) {
        // Discovery can report the same device more than once, so the hardware address is the key.
        // Only the first report adds a row, and its RSSI is the one kept.
        if(!ITEM_MAP.containsKey(device.getAddress())) {
            ITEM_MAP.put(device.getAddress(), device);
            mAdapter.add(new BlueToothDeviceListItem(device, rssi));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast listeners
        getActivity().unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bluetoothdevice, container, false);

        // Set the adapter
        mListView = view.findViewById(android.R.id.list);
        // The empty view is shown while the adapter has no devices. setEmptyText changes its text
        // as scanning starts and finishes.
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the listener fails here, at attach time, and not later on the first
            // click.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mListener is null after onDetach, so clicks are ignored while detached.
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(mAdapter.getItem(position).btDevice);
        }
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(BluetoothDevice device);
    }

    /* Action bar menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.main_menu, menu);
        updateMenuTitles();
    }

    private void updateMenuTitles() {
        // menu is null until onCreateOptionsMenu runs. A scan can start before then, which is why
        // onCreateOptionsMenu calls this method again.
        if (this.menu != null) {
            MenuItem scanItem = this.menu.findItem(R.id.action_scan);
            if(isScanning){
                scanItem.setTitle(R.string.action_scanning);
            }
            else{
                scanItem.setTitle(R.string.action_scan);
            }
        }
    }
/* Event Handler */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_scan) {
            // A manual rescan also clears the current results.
            scanBlueToothDevices();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
