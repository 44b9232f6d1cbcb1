/*
 * Shows the configuration characteristics of the connected device as a list and reports the
 * outcome of configuration saves in a banner. ConfigAdapter picks up to seven known
 * characteristics from the activity's config service description, and each row's view is built by
 * that characteristic's own description. Tapping a row whose tag is an editable text description
 * hands the tap to that description. While the fragment is resumed, a receiver follows status
 * broadcasts and compares each one with the last status seen to decide whether to show a red
 * failure banner, a green success banner or nothing. The try-again button pushes the JBus config
 * values again through flushValues.
 */
package com.calvirix.bluelinkadmin.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.activities.MainTabActivity;
import com.calvirix.bluelinkadmin.device.BlueToothGattServiceDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.StatusCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.StatusCharacteristicDescription.JbusDetectedStatusValue;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableJBusConfigCharacteristicDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.editable.EditableTextCharacteristicDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A simple {@link Fragment} subclass listing the device configuration characteristics.
 */
public class ConfigFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Set in onAttach, so it is ready before onCreateView builds the adapter; the delayed banner
     * hide also posts through it.
     */
    MainTabActivity mainTabActivity;
    BluetoothGattService configService;
    ListView listViewConfig;
    ConfigAdapter configAdapter;
    View viewError;
    TextView tvError;
    Button btnTryAgain;
    /**
     * Holds the last save status this fragment received. VALUE_NOT_SET marks that none has arrived
     * yet. It is not reset on pause or resume, so it spans every visit to the page for the life of
     * this instance.
     */
    int lastKnown = JbusDetectedStatusValue.VALUE_NOT_SET;

    /**
     * Registered only between onResume and onPause. Statuses broadcast while paused are never seen
     * and do not update lastKnown.
     */
    BroadcastReceiver configSavedStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bundle.getInt returns 0 when the key is absent, so a broadcast without this extra is
            // handled as status 0.
            final int newStatus = intent.getExtras().getInt(StatusCharacteristicDescription.EXTRA_CONFIG_SAVING_RESULT);
            Log.i("TEST_SAVE", "LAST:" + lastKnown + " New:" + newStatus);
            // Statuses 3 and 4 mean the save failed; 1 and 2 mean it succeeded.
            if (newStatus == JbusDetectedStatusValue.CONFIG_SAVING_RESULT_FAILED_1 || newStatus == JbusDetectedStatusValue.CONFIG_SAVING_RESULT_FAILED_2) {
                // A failure shows the red banner and the try-again button every time, whatever
                // lastKnown holds, so repeated failures each show it again.
                viewError.setVisibility(View.VISIBLE);
                btnTryAgain.setVisibility(View.VISIBLE);
                tvError.setText("Configuration failed to save. Please try again.");
                viewError.setBackgroundColor(Color.RED);
            } else {
                // The first status seen only sets the baseline. The banner stays hidden even if
                // that first status is a success.
                if (lastKnown == JbusDetectedStatusValue.VALUE_NOT_SET) {
                    viewError.setVisibility(View.GONE);
                } else {
                    // Success is announced only when the status differs from the previous one. For
                    // example, SAVED_1 followed by SAVED_2 shows green, but SAVED_1 followed by
                    // SAVED_1 just hides the banner.
                    if (lastKnown != newStatus) {
                        if (newStatus == JbusDetectedStatusValue.CONFIG_SAVING_RESULT_SAVED_1 || newStatus == JbusDetectedStatusValue.CONFIG_SAVING_RESULT_SAVED_2) {
                            tvError.setText("Configuration saved successfully.");
                            btnTryAgain.setVisibility(View.GONE);
                            viewError.setVisibility(View.VISIBLE);
                            viewError.setBackgroundColor(Color.GREEN);

                            // The green banner is hidden 1500 ms later from a background thread,
                            // unless a later status has changed it. The hide itself runs on the UI
                            // thread because it touches a view; the activity from onAttach stays
                            // at hand even if the page is gone by then.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1500);
                                        mainTabActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // newStatus is captured when the broadcast arrives,
                                                // but lastKnown is read when the hide runs. A
                                                // different status received within the 1500 ms
                                                // therefore leaves the banner as that status set it.
                                                if (lastKnown == newStatus) {
                                                    viewError.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            t.start();

                        } else {
                            // The status changed to one that is neither a failure nor a save
                            // result, so any earlier banner is cleared.
                            viewError.setVisibility(View.GONE);
                        }
                    } else {
                        viewError.setVisibility(View.GONE);
                    }
                }
            }
            // This is updated only after all the comparisons above, so they see the previous
            // status. Pending delayed hides compare against this new value.
            lastKnown = newStatus;
        }
    };


    public ConfigFragment() {
        // Required empty public constructor
    }

    /**
     * The adapter fixes its row list when it is built. Building a new one picks up characteristics
     * that have appeared in the config service description since then. This needs onCreateView to
     * have run first, because it uses listViewConfig.
     */
    public void reCreateAdapter() {
        configAdapter = new ConfigAdapter(mainTabActivity, 0);
        listViewConfig.setAdapter(configAdapter);
    }

    /**
     * Redraws the existing rows without changing which characteristics are listed. The null check
     * covers calls made before the view is created.
     */
    public void updateUI() {
        if (configAdapter != null) {
            configAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.config_fragment, container, false);

        listViewConfig = view.findViewById(R.id.listViewConfig);
        tvError = view.findViewById(R.id.tv_error);
        viewError = view.findViewById(R.id.view_error);
        // The banner starts hidden until a status broadcast makes it visible.
        viewError.setVisibility(View.GONE);
        btnTryAgain = view.findViewById(R.id.btn_try_again);
        // The try-again button is the only view that registers this fragment as its click
        // listener, so onClick below handles only that button.
        btnTryAgain.setOnClickListener(this);

        // Set the adapter
        configAdapter = new ConfigAdapter(mainTabActivity, 0);
        // The adapter reads mainTabActivity, which onAttach sets earlier in the fragment
        // lifecycle.
        listViewConfig.setAdapter(configAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        listViewConfig.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so banner updates happen only while this page is
        // resumed.
        getActivity().registerReceiver(configSavedStatusReceiver, new IntentFilter(StatusCharacteristicDescription.ACTION_STATUS_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(configSavedStatusReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainTabActivity, or this cast throws ClassCastException.
        mainTabActivity = (MainTabActivity) activity;
        configService = mainTabActivity.getConfigService();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows whose view tag is an EditableTextCharacteristicDescription react to taps.
        // Every other row ignores them.
        Object tag = view.getTag();
        if(tag instanceof EditableTextCharacteristicDescription) {

            EditableTextCharacteristicDescription description =
                    (EditableTextCharacteristicDescription)tag;

            if(description != null){
                description.onClick();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Looks up the JBus config description through the MainTabActivity singleton rather than
        // the attached activity, casts it to its editable type, and calls flushValues on it.
        EditableJBusConfigCharacteristicDescription configDescription =
                (EditableJBusConfigCharacteristicDescription)MainTabActivity.getInstance().
                        getConfigServiceDescription().getCharacteristicDescription(
                        UUID.fromString(BlueToothGattServiceDescription.JBUS_CONFIG));

        configDescription.flushValues();
    }

    /**
     * Keeps its rows in its own items list and overrides getCount, getItem and getView over that
     * list, so ArrayAdapter's internal storage stays empty. The resource id passed in is not used
     * for rows, because getView is overridden.
     */
    class ConfigAdapter extends ArrayAdapter<ConfigAdapter.Item> {

        List<Item> items = new ArrayList<Item>();

        public ConfigAdapter(Context context, int resource) {
            super(context, resource);
            // The rows follow a fixed order: friendly name, firmware version, VIN, unit time, JBus
            // config, total distances, developer mode. A characteristic gets a row only when its
            // description exists and holds a GATT characteristic, so a device with three of them
            // shows three rows.
            CharacteristicDescription charDescription = mainTabActivity
                    .getConfigServiceDescription()
                    .getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.FriendlyNameExtension));
            if (charDescription !=null && charDescription.getCharacteristic() != null) {
                Item item = new Item();
                item.charDescription = charDescription;
                items.add(item);
            }

            charDescription = mainTabActivity
                    .getConfigServiceDescription()
                    .getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.FM_VERSION));
            if (charDescription !=null && charDescription.getCharacteristic() != null) {
                Item item = new Item();
                item.charDescription = charDescription;
                items.add(item);
            }

            charDescription = mainTabActivity
                    .getConfigServiceDescription()
                    .getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.VIN));
            if (charDescription !=null && charDescription.getCharacteristic() != null) {
                Item item = new Item();
                item.charDescription = charDescription;
                items.add(item);
            }

            charDescription = mainTabActivity
                    .getConfigServiceDescription()
                    .getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.UNIT_TIME));
            if (charDescription !=null && charDescription.getCharacteristic() != null) {
                Item item = new Item();
                item.charDescription = charDescription;
                items.add(item);
            }

            charDescription = mainTabActivity
                    .getConfigServiceDescription()
                    .getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.JBUS_CONFIG));
            if (charDescription !=null && charDescription.getCharacteristic() != null) {
                Item item = new Item();
                item.charDescription = charDescription;
                items.add(item);
            }

            charDescription = mainTabActivity
                    .getConfigServiceDescription()
                    .getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.TOTAL_DISTANCES));
            if (charDescription !=null && charDescription.getCharacteristic() != null) {
                Item item = new Item();
                item.charDescription = charDescription;
                items.add(item);
            }

            charDescription = mainTabActivity
                    .getConfigServiceDescription()
                    .getCharacteristicDescription(UUID.fromString(BlueToothGattServiceDescription.DEVELOPER_MODE));
            if (charDescription !=null && charDescription.getCharacteristic() != null) {
                Item item = new Item();
                item.charDescription = charDescription;
                items.add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        @Nullable
        public ConfigAdapter.Item getItem(int position) {
            // position must lie within items, or List.get throws IndexOutOfBoundsException.
            return items.get(position);
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Item item = getItem(position);
            // The recycled view is passed to the description, which decides whether to reuse it.
            return item.charDescription.getView(mainTabActivity, view);
        }

        class Item {
            CharacteristicDescription charDescription;
        }
    }
}
