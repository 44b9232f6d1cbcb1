/*
 * Lists the JBus characteristics that the hosting MainTabActivity provides, one row per
 * description whose noView flag is false. Each row's view is built by the matching description in
 * the activity's JBus service description, looked up by the characteristic's UUID. The fragment
 * also copies its visibility hint into the static MainTabActivity.JBusFragmentShown flag. onAttach
 * must store the activity before onCreateView builds the adapter; the fragment lifecycle ensures
 * this order.
 */
package com.calvirix.bluelinkadmin.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass listing the JBus characteristics.
 */
public class JbusFragment extends Fragment {

    MainTabActivity mainTabActivity;
    BluetoothGattService jbusService;
    ListView listViewJbus;
    JbusAdapter jbusAdapter;
    public JbusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.jbus_fragment, container, false);

        listViewJbus = view.findViewById(R.id.listViewJbus);


        // Set the adapter
        jbusAdapter = new JbusAdapter(mainTabActivity, 0);
        listViewJbus.setAdapter(jbusAdapter);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainTabActivity, or this cast throws ClassCastException.
        mainTabActivity = (MainTabActivity) activity;
        jbusService = mainTabActivity.getJbusService();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The static flag follows the latest visibility hint given to any JbusFragment instance.
        MainTabActivity.JBusFragmentShown = isVisibleToUser;
    }

    class JbusAdapter extends ArrayAdapter<BluetoothGattCharacteristic>{

        List<CharacteristicDescription> items = new ArrayList<CharacteristicDescription>();

        public JbusAdapter(Context context, int resource) {
            super(context, resource);

            // Rows are fixed when the adapter is built. Descriptions added to the activity later
            // appear only with a new adapter.
            for (CharacteristicDescription description: mainTabActivity.getJbusCharacteristics()) {
                if(!description.noView){
                    items.add(description);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        @Nullable
        public BluetoothGattCharacteristic getItem(int position) {
            // Returns the GATT characteristic rather than its description; getView maps it back to
            // a description.
            return items.get(position).getCharacteristic();
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            BluetoothGattCharacteristic characteristic = getItem(position);
            // The description is found again from the characteristic's UUID in the JBus service
            // description, not taken directly from items. It then builds or reuses the row view.
            return mainTabActivity.getJbusServiceDescription()
                  .getCharacteristicDescription(characteristic.getUuid()).getView(mainTabActivity, view);
        }
    }
}
