/*
 * Scans for Bluetooth LE devices and picks the first one whose name contains "Body-Scale", storing
 * its address in GVariable and passing it to the SearchListener. The constructor starts a scan
 * only if the adapter is already on. Each scan runs for up to SCAN_PERIOD, and if no match has
 * arrived it starts again, so scanning repeats until a match is found. The scan callback and the
 * timeout runnable share mScanning and mBluetoothDevice to decide whether a restart is needed.
 */
package com.prinero.treadmill.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.prinero.treadmill.R;
import com.prinero.treadmill.config.GVariable;
import com.prinero.treadmill.util.LogUtil;

public class ScanBleDevice {

	protected final static String TAG = "ScanBleDevice";

	/**
	 * Length of one scan window in milliseconds, 30 seconds, before the timeout stops the scan and
	 * restarts it if nothing matched.
	 */
	private static final long SCAN_PERIOD = 30000;

	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothDevice mBluetoothDevice = null;

	private boolean mScanning = false;

	private SearchListener mSearchListener;


	public interface SearchListener {

		void setStatus(String status);

		void setAddress(String address);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Devices that report no name are skipped, because matching is done by name only.
			String deviceName = device.getName();
			if (deviceName == null)
				return;
			LogUtil.v(TAG, "onLeScan", "name=" + deviceName);
			LogUtil.v(TAG, "onLeScan", "device.getAddress()=" + device.getAddress());
			if (deviceName.contains("Body-Scale")) {
				// Stopping first clears mScanning, so the pending timeout for this scan does
				// nothing and no restart follows.
				scanLeDevice(false);
				mBluetoothDevice = device;
				GVariable.deviceAddress = device.getAddress();
				if (mSearchListener != null) {
					mSearchListener.setAddress(device.getAddress());
				}
			}
		}
	};

	public ScanBleDevice(Context context, SearchListener searchListener) {
		super();
		mSearchListener = searchListener;
		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(context, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
				// new Handler() binds to the calling thread's Looper, so the constructor must run
				// on a thread that has one, such as the main thread.
				Handler ha = new Handler();
				ha.post(new Runnable() {
					public void run() {
						scanLeDevice(true);
					}
				});
			}
		}
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			final Handler handler = new Handler();
			// Stop after the scan period and restart if no scale was found
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Acts only while this scan is still running; a match or an explicit stop has
					// already cleared mScanning.
					if (mScanning) {
						mScanning = false;
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						if (mBluetoothDevice == null) {
							scanLeDevice(true);
						}
					}
				}
			}, SCAN_PERIOD);

			mScanning = true;
			if (mSearchListener != null) {
				mSearchListener.setStatus("正在搜索设备...");
			}
			// Cleared at the start of every scan so the timeout can tell whether this scan found a
			// device.
			mBluetoothDevice = null;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
}
