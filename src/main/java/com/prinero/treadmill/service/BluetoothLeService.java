/*
 * Bound service: a client binds, gets the instance through LocalBinder.getService, then calls
 * initialize and after it connect(address). GATT callbacks run off the main thread. Once
 * connected, the service broadcasts CONNECTED and starts service discovery. When discovery ends it
 * subscribes to every characteristic that can notify and broadcasts SERVICES_DISCOVERED. After
 * that, each notification's raw bytes are broadcast under ACTION_DATA_AVAILABLE in EXTRA_DATA.
 * Unbinding closes the connection.
 */
package com.prinero.treadmill.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * Holds the GATT connection to the scale, switches on its notifications and broadcasts the
 * connection state and each frame the scale sends.
 */
public class BluetoothLeService extends Service {

	/**
	 * The standard Client Characteristic Configuration descriptor (0x2902); writing the enable
	 * value to it is what makes the remote device start sending notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Address given to the last connect that opened a client; connect compares against it to reuse
	 * the existing BluetoothGatt.
	 */
	private String mBluetoothDeviceAddress;

	private BluetoothGatt mBluetoothGatt;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls onUnbind once every client has unbound, so the GATT client is released
		// when nobody holds the service.
		close();
		return super.onUnbind(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
				// Discovery can only start once connected; its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (BluetoothGattService service : gatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						// This only turns on delivery to this callback on the phone's side; the
						// descriptor write below is what asks the device to send.
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic
								.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							gatt.writeDescriptor(descriptor);
						}
					}
				}
			}
			// Broadcast after the loop has queued the descriptor writes, whatever the discovery
			// status was.
			sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
			// getValue holds the bytes of this notification; receivers read them with
			// getByteArrayExtra.
			intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	/**
	 * Must run before connect. It returns false when there is no Bluetooth adapter;
	 * mBluetoothAdapter then stays null and every connect returns false.
	 */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// Same address with a client still held: reconnect through it instead of opening a second
		// one.
		if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
			return mBluetoothGatt.connect();
		}
		// Any earlier client is closed first, so at most one BluetoothGatt is held. A true result
		// only means the attempt started; the outcome arrives in onConnectionStateChange.
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false,
				mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Cleared so the next connect opens a new client instead of reusing the closed one.
			mBluetoothGatt = null;
		}
	}
}
