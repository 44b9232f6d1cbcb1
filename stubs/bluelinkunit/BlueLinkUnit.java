/*
 * STAND-IN, not the product: a BlueLink telematics unit in Bluetooth range, for running the app
 * under Robolectric, whose Bluetooth shadows are the host. A device is not rebuilt here; this
 * shadow of the Bluetooth adapter only lets the app's own code run against a unit.
 *
 * It serves the configuration and JBus services with the characteristics and values of a data
 * file (stubs/bluelink-unit.properties, or the file that the system property bluelink.unit names).
 * A discovery reports the unit; a connection serves its services and lets notifications through;
 * what the app writes becomes the unit's value, and a write of the JBus config is answered by a
 * notification of the status characteristic. Its caller can change or notify a value and drop the
 * link.
 */
package bluelinkunit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class BlueLinkUnit extends ShadowBluetoothAdapter {
	public static final String DATA_FILE_PROPERTY = "bluelink.unit";
	public static final String CONFIG_SERVICE = "00000000-86d6-11e5-af63-feff819cdc9f";
	public static final String JBUS_SERVICE = "00000000-cb73-437d-8fad-842c16c7aa6f";
	public static final String JBUS_CONFIG = "00000103-86d6-11e5-af63-feff819cdc9f";
	public static final String STATUS = "00000106-86d6-11e5-af63-feff819cdc9f";
	/** How long a discovery runs before it reports that it has finished. */
	public static final long DISCOVERY_MS = 12000;
	/** How long a connection takes to come up. */
	public static final long CONNECT_MS = 500;

	private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
	private final Map<UUID, byte[]> received = new HashMap<>();
	private final BluetoothGattService[] services = {
			new BluetoothGattService(UUID.fromString(CONFIG_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY),
			new BluetoothGattService(UUID.fromString(JBUS_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY)};
	private String name;
	private String address;
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	/** Set by a caller to have the unit answer the next configuration writes with "saving failed". */
	public boolean failSaving;

	/** The unit that the default adapter has in range. */
	public static BlueLinkUnit get() {
		return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
	}

	@Implementation
	protected boolean startDiscovery() {
		super.startDiscovery();
		final Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device())
				.putExtra(BluetoothDevice.EXTRA_NAME, name)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
		}, DISCOVERY_MS);
		return true;
	}

	/** The unit as a Bluetooth device; the data file is read on the first call. */
	public BluetoothDevice device() {
		if (device == null) {
			Properties data = new Properties();
			try (Reader in = new FileReader(System.getProperty(DATA_FILE_PROPERTY, "stubs/bluelink-unit.properties"))) {
				data.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("no data for the BlueLink unit", e);
			}
			name = data.getProperty("name");
			address = data.getProperty("address");
			for (String key : data.stringPropertyNames()) {
				if (key.indexOf('-') > 0) {
					BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(key),
							BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
							BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
					characteristic.setValue(hex(data.getProperty(key)));
					// A characteristic belongs to the service whose UUID ends as its own does.
					services[key.endsWith(CONFIG_SERVICE.substring(8)) ? 0 : 1].addCharacteristic(characteristic);
					characteristics.put(characteristic.getUuid(), characteristic);
				}
			}
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			ShadowBluetoothDevice shadow = Shadow.extract(device);
			shadow.setName(name);
			shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
				@Override
				public void onNewGattConnection(BluetoothGatt newGatt) {
					connect(newGatt);
				}
			});
		}
		return device;
	}

	/** Serves the services on a new connection, which comes up CONNECT_MS later. */
	private void connect(BluetoothGatt newGatt) {
		gatt = newGatt;
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		for (BluetoothGattService service : services) {
			shadow.addDiscoverableService(service);
		}
		for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
			shadow.allowCharacteristicNotification(characteristic);
		}
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				app.onCharacteristicChanged(g, c);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicWrite(g, c, status);
				received.put(c.getUuid(), c.getValue().clone());
				if (c.getUuid().equals(UUID.fromString(JBUS_CONFIG))) {
					answerSaving();
				}
			}
		});
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				shadow.notifyConnection(address);
			}
		}, CONNECT_MS);
	}

	/** Sets the status word's result valid bit 14 and its result bits 11-13: 1 saved, 3 failed. */
	private void answerSaving() {
		byte[] status = characteristics.get(UUID.fromString(STATUS)).getValue().clone();
		int word = ((status[2] & 0xff) | (status[3] & 0xff) << 8) & ~0x7800 | 0x4000 | (failSaving ? 3 : 1) << 11;
		status[2] = (byte) word;
		status[3] = (byte) (word >> 8);
		notifyValue(STATUS, status);
	}

	/** Changes a value of the unit without telling the app. */
	public void setValue(String uuid, byte[] value) {
		characteristics.get(UUID.fromString(uuid)).setValue(value);
	}

	/** Changes a value of the unit and notifies the app of it. */
	public void notifyValue(String uuid, byte[] value) {
		setValue(uuid, value);
		BluetoothGattCharacteristic characteristic = characteristics.get(UUID.fromString(uuid));
		((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
	}

	/** The bytes the app last wrote to a characteristic, or null. */
	public byte[] received(String uuid) {
		return received.get(UUID.fromString(uuid));
	}

	/** Drops the link, as when the unit goes out of range. */
	public void drop() {
		((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
	}

	public static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
