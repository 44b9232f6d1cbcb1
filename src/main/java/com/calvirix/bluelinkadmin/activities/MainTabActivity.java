/*
 * Hosts the connected unit's two pager pages and drives every read of its characteristics. After a
 * successful discovery, or at creation if services were already found, it binds each discovered
 * characteristic to its static description, enables notifications where the description asks and
 * queues one read each. readNext issues these reads one after another, holding the awaited one in
 * pendingRead until its result arrives on the UI thread in showCharacteristic, which updates the
 * row and releases the next read. A one-second handler loop requeues the JBus characteristics
 * while that page is shown. A disconnect broadcast triggers a reconnect, and finishing disconnects
 * and unbinds the descriptions.
 */
package com.calvirix.bluelinkadmin.activities;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.calvirix.bluelinkadmin.R;
import com.calvirix.bluelinkadmin.device.BlueToothConnectionManager;
import com.calvirix.bluelinkadmin.device.BlueToothGattServiceDescription;
import com.calvirix.bluelinkadmin.device.Characteristics.CharacteristicDescription;
import com.calvirix.bluelinkadmin.fragments.ConfigFragment;
import com.calvirix.bluelinkadmin.fragments.JbusFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The connected unit's pages, "Configuration" and "JBus Data". It binds the discovered
 * characteristics to their descriptions, reads them one at a time and shows each result.
 */
public class MainTabActivity extends FragmentActivity {

    /**
     * Set by JbusFragment while its page is the one shown; only then is the JBus data read again.
     */
    public static boolean JBusFragmentShown;

    /**
     * Period of the JBus refresh loop; the loop keeps reposting at this rate while the page is
     * hidden and simply reads nothing then.
     */
    private static final long JBUS_REFRESH_MS = 1000;

    /**
     * Set in onCreate and handed out through getInstance to code that has no reference to the
     * activity.
     */
    private static MainTabActivity instance;

    /**
     * Each fragment is made once per activity and returned by the pager adapter, so
     * bindCharacteristics can reach the same instances directly.
     */
    private final ConfigFragment configFragment = new ConfigFragment();
    private final JbusFragment jbusFragment = new JbusFragment();
    private final Handler handler = new Handler();
    /**
     * Characteristics waiting to be read, taken from the front by readNext.
     */
    private final List<BluetoothGattCharacteristic> readQueue = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * The read awaiting its result, or null; while it is set, readNext issues nothing and the
     * refresh loop queues nothing.
     */
    private BluetoothGattCharacteristic pendingRead;

    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every disconnect broadcast asks the manager to connect again; a later successful
            // discovery then rebinds and rereads everything.
            MainActivity.btManager.connect();
        }
    };

    private final Runnable jbusRefresh = new Runnable() {
        @Override
        public void run() {
            // All three conditions keep reads from piling up. Example: with five JBus rows bound,
            // one tick queues five reads, and later ticks add nothing until the fifth result has
            // come back and the queue is empty.
            if (JBusFragmentShown && pendingRead == null && readQueue.isEmpty()) {
                for (CharacteristicDescription description : getJbusCharacteristics()) {
                    readQueue.add(description.getCharacteristic());
                }
                readNext();
            }
            // Reposted on every tick, so the loop runs until onDestroy removes it.
            handler.postDelayed(this, JBUS_REFRESH_MS);
        }
    };

    public static MainTabActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main_tab);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is Configuration and any other position is the JBus page; getCount
                // limits positions to 0 and 1.
                return position == 0 ? configFragment : jbusFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return (position == 0 ? getConfigServiceDescription() : getJbusServiceDescription()).getTitle();
            }
        });

        // The receiver is registered for the activity's whole life and is removed in onDestroy.
        registerReceiver(disconnectReceiver, new IntentFilter(BlueToothConnectionManager.ACTION_BLUETOOTH_DISCONNECT));
        MainActivity.btManager.setCallback(new BlueToothConnectionManager.BlueToothConnectionManagerCallback() {
            @Override
            public void onServicesDiscoveredDone(boolean success) {
                // A failed discovery leaves the bound characteristics as they are.
                if (success) {
                    // Binding touches fragments and views, so it is moved to the UI thread
                    // whichever thread the callback comes from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bindCharacteristics();
                        }
                    });
                }
            }
        });
        MainActivity.btManager.setCharacteristicCallback(new BlueToothConnectionManager.CharacteristicReadCallback() {
            @Override
            public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
                // Results are handled on the UI thread, which is also where readQueue and
                // pendingRead are changed, so the queue is only touched from that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCharacteristic(characteristic);
                    }
                });
            }
        });
        // The unit may have been discovered before this screen set its callbacks.
        if (!MainActivity.btManager.getServices().isEmpty()) {
            bindCharacteristics();
        }
        // The first refresh tick comes one period after creation.
        handler.postDelayed(jbusRefresh, JBUS_REFRESH_MS);
    }

    @Override
    protected void onDestroy() {
        // The receiver and the loop are removed on every destroy, including re-creation. The link
        // is disconnected and the static bindings are cleared only when finishing, so a re-created
        // activity keeps them.
        unregisterReceiver(disconnectReceiver);
        handler.removeCallbacks(jbusRefresh);
        if (isFinishing()) {
            MainActivity.btManager.disconnect();
            BlueToothGattServiceDescription.clearCharacteristic();
        }
        super.onDestroy();
    }

    /**
     * Binds every discovered characteristic to its description, asks for the notifications the
     * description wants and queues each one for reading.
     */
    private void bindCharacteristics() {

        // Starting over drops any queued or awaited read. A result for the dropped read still
        // updates its row but no longer advances the queue, because it no longer matches
        // pendingRead.
        readQueue.clear();
        pendingRead = null;
        for (BluetoothGattService service : MainActivity.btManager.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // A characteristic with no description in either service is skipped: it is not
                // bound, not notified and not read.
                CharacteristicDescription description = getDescription(characteristic.getUuid());
                if (description != null) {
                    description.setCharacteristic(characteristic);
                    // A row of an earlier screen must not take the new values; the pages make new rows.
                    description.resetView();
                    if (description.notificationEnabled()) {
                        MainActivity.btManager.setCharacteristicNotification(characteristic);
                    }
                    // Every bound characteristic is read once, notifying ones included, so each
                    // row has a value before any notification arrives.
                    readQueue.add(characteristic);
                }
            }
        }
        // The Configuration list is rebuilt only once the fragment has a view to hold it.
        if (configFragment.getView() != null) {
            configFragment.reCreateAdapter();
        }
        // The JBus page takes its rows when its view is made, so it is made again.
        if (jbusFragment.isAdded()) {
            // commitAllowingStateLoss lets this run even after state has been saved, where a plain
            // commit would throw.
            getSupportFragmentManager().beginTransaction().detach(jbusFragment).attach(jbusFragment).commitAllowingStateLoss();
        }
        // Reads start after the pages are rebuilt, so each result lands in a current row.
        readNext();
    }

    private void readNext() {
        // A read the manager refuses to start is dropped, not retried, and the loop moves on.
        // Example: with queue [A, B, C] and A refused, B becomes pendingRead and C waits for B's
        // result.
        while (pendingRead == null && !readQueue.isEmpty()) {
            pendingRead = readQueue.remove(0);
            if (!MainActivity.btManager.readCharacteristic(pendingRead)) {
                pendingRead = null;
            }
        }
    }

    private void showCharacteristic(BluetoothGattCharacteristic characteristic) {
        CharacteristicDescription description = getDescription(characteristic.getUuid());
        if (description != null) {
            // A UUID with no description still refreshes the Configuration page through updateUI.
            description.updateView(characteristic);
        }
        updateUI();
        // This is a reference comparison: only a result for the awaited characteristic object
        // advances the queue, and results for any other characteristic only update rows.
        if (characteristic == pendingRead) {
            pendingRead = null;
            readNext();
        }
    }

    private CharacteristicDescription getDescription(UUID uuid) {
        // Configuration descriptions are looked up first, so a UUID found in both services
        // resolves to the configuration one.
        CharacteristicDescription description = getConfigServiceDescription().getCharacteristicDescription(uuid);
        return description != null ? description : getJbusServiceDescription().getCharacteristicDescription(uuid);
    }

    public BlueToothGattServiceDescription getConfigServiceDescription() {
        return BlueToothGattServiceDescription.getServiceDescription(UUID.fromString(BlueToothGattServiceDescription.CONFIG_SERVICE));
    }

    public BlueToothGattServiceDescription getJbusServiceDescription() {
        return BlueToothGattServiceDescription.getServiceDescription(UUID.fromString(BlueToothGattServiceDescription.JBUS_SERVICE));
    }

    public BluetoothGattService getConfigService() {
        return MainActivity.btManager.getService(BlueToothGattServiceDescription.CONFIG_SERVICE);
    }

    public BluetoothGattService getJbusService() {
        return MainActivity.btManager.getService(BlueToothGattServiceDescription.JBUS_SERVICE);
    }

    /**
     * The JBus descriptions that have a characteristic of the unit bound, in their order.
     */
    public List<CharacteristicDescription> getJbusCharacteristics() {
        // Walks the unit's JBus service rather than the descriptions, so descriptions for
        // characteristics the unit lacks, or that are not yet bound, are left out; an absent
        // service gives an empty list.
        List<CharacteristicDescription> descriptions = new ArrayList<CharacteristicDescription>();
        BluetoothGattService service = getJbusService();
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                CharacteristicDescription description = getJbusServiceDescription().getCharacteristicDescription(characteristic.getUuid());
                if (description != null && description.getCharacteristic() != null) {
                    descriptions.add(description);
                }
            }
        }
        // The result is sorted by the descriptions' own ordering, not by the unit's characteristic
        // order.
        Collections.sort(descriptions);
        return descriptions;
    }

    public void updateUI() {
        // Only the Configuration fragment is told to refresh here.
        configFragment.updateUI();
    }
}
