/*
 * Wraps one GATT connection to a single device: start() opens it, and the callback records the
 * connection state, starts service discovery on connect and broadcasts ACTION_BLUETOOTH_DISCONNECT
 * on disconnect. Discovered services are cached both as an ordered list and as a map keyed by UUID
 * string. Listeners set through setCallback and setCharacteristicCallback are told about state
 * changes, discovery results and characteristic data. The gatt field stays null until start()
 * runs, so every method that uses it needs start() to have been called first.
 */
package com.calvirix.bluelinkadmin.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlueToothConnectionManager {

	/**
	 * Receives characteristic values after successful reads, writes and notifications; only one
	 * listener is held, and setCharacteristicCallback replaces it.
	 */
	public interface CharacteristicReadCallback {
		public void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
	}

	/**
	 * A concrete class with empty methods, so a listener overrides only the events it needs.
	 */
	public static class BlueToothConnectionManagerCallback {
		public void onServicesDiscovered() {

		}

		public void onConnectionStateChange() {
		}

		/**
		 * success is true only when the discovery status equals GATT_SUCCESS; this is still called
		 * after a failed discovery.
		 */
		public void onServicesDiscoveredDone(boolean success) {
		}
	}

	public final static String ACTION_BLUETOOTH_DISCONNECT = "com.calvirix.bluelinkadmin.action_bluetooth_disconnect";
	
	private CharacteristicReadCallback charCallback;
	private BlueToothConnectionManagerCallback callback;
	private BluetoothDevice btDevice;
	private BluetoothGatt gatt;
	Context _context;

	private List<BluetoothGattService> gattServices = new ArrayList<BluetoothGattService>();
	private HashMap<String, BluetoothGattService> gattServicesMap = new HashMap<String, BluetoothGattService>();

	/**
	 * Starts as STATE_CONNECTING rather than disconnected, so connect() does nothing until the
	 * callback has reported a disconnect.
	 */
	private int gattConnectionState = BluetoothProfile.STATE_CONNECTING;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public BlueToothConnectionManager(final Context context, final BluetoothDevice btDevice) {
		this._context = context;
		this.btDevice = btDevice;

	}

	public void start() {
		// autoConnect is false, which asks for a direct connection attempt; the returned handle is
		// kept for all later reads, writes and disconnects.
		gatt = btDevice.connectGatt(_context, false, new BluetoothGattCallback() {

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				gattConnectionState = newState;
				if (callback != null) {
					callback.onConnectionStateChange();
				}
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Discovery starts only after a connect, so the service list and map stay
					// empty until then.
					gatt.discoverServices();
				}
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					_context.sendBroadcast(new Intent(ACTION_BLUETOOTH_DISCONNECT));
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				// The local list shadows the field. Both the field list and the map are cleared
				// and refilled, so each discovery fully replaces the previous one.
				// onServicesDiscoveredDone is told whether the discovery succeeded.
				List<BluetoothGattService> gattServices = gatt.getServices();
				BlueToothConnectionManager.this.gattServices.clear();
				gattServicesMap.clear();
				BlueToothConnectionManager.this.gattServices.addAll(gattServices);
				for (BluetoothGattService service : gattServices) {
					gattServicesMap.put(service.getUuid().toString(), service);
				}

				if (callback != null) {
					callback.onServicesDiscovered();
					// onServicesDiscovered always fires before onServicesDiscoveredDone, and both
					// fire only when a callback is set.
					callback.onServicesDiscoveredDone(status == BluetoothGatt.GATT_SUCCESS);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				handleCharacteristicChanged(characteristic, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				handleCharacteristicWrite(characteristic, status);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				handleCharacteristicChanged(characteristic, BluetoothGatt.GATT_SUCCESS);
			};
		});
		// Runs right after connectGatt returns, while the connection is still being set up; its
		// boolean result is ignored.
		refreshDeviceCache(gatt);
	}

	/**
	 * Used for both reads and notifications; notifications are passed GATT_SUCCESS, so they always
	 * reach the listener when one is set.
	 */
	private void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (charCallback != null) {
				charCallback.onCharacteristicRead(characteristic);
			}
		}
	}

	/**
	 * A successful write is reported through the same onCharacteristicRead listener as a read;
	 * failed writes produce no call.
	 */
	private void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
		if (status == BluetoothGatt.GATT_SUCCESS) {
			if (charCallback != null) {
				charCallback.onCharacteristicRead(characteristic);
			}
		}
	}

	// Calls the hidden BluetoothGatt.refresh() through reflection to drop the cached services
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			// getMethod throws when refresh is absent rather than returning null, so that case
			// ends in the catch and the method returns false.
			Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null) {
				return (Boolean) refresh.invoke(gatt);
			}
		} catch (Exception e) {
			Log.e("BTConnectionManager", "An exception occured while refreshing device");
		}
		return false;
	}

	public int getConnectionState() {
		return gattConnectionState;
	}

	public void setCallback(BlueToothConnectionManagerCallback callback) {
		this.callback = callback;
	}

	public void setCharacteristicCallback(CharacteristicReadCallback callback) 	{
		this.charCallback = callback;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void connect() {
		// Reconnects only after a reported disconnect; while connecting or connected this call
		// does nothing.
		if (gattConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
			gatt.connect();
		}
	}

	public void disconnect() {
		gatt.disconnect();
		// The state field is not reset here; it changes only when the callback reports a new
		// state.
		gatt.close();
	}

	public List<BluetoothGattService> getServices() {
		// Returns the live list, which each discovery clears and refills in place.
		return gattServices;
	}

	public BluetoothGattService getService(int index) {
		// Throws IndexOutOfBoundsException when index is outside the discovered list, for example
		// any index before discovery has finished.
		return gattServices.get(index);
	}

	public BluetoothGattService getService(String uuid) {
		// Keys come from UUID.toString(), which is lowercase, so a lookup string must use that
		// form; an unknown key yields null.
		return gattServicesMap.get(uuid);
	}

	public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (characteristic == null) {
			// A null characteristic returns false without touching gatt, so a failed lookup can be
			// passed straight in.
			return false;
		}
		return gatt.readCharacteristic(characteristic);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return gatt.writeCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
		// Always passes true; updates then arrive through onCharacteristicChanged and reach
		// charCallback.
		gatt.setCharacteristicNotification(characteristic, true);
	}

	public String getDeviceName() {
		return btDevice.getName();
	}
}
