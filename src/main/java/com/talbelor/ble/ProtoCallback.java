package com.talbelor.ble;

import android.bluetooth.BluetoothGatt;

/**
 * What BleGattService reports to BleDevOperation.
 */
public interface ProtoCallback {
	void onReadRssi(int rssi);

	void onReadBatteryLevel(int percent);

	void onReadDeviceInfor(String Hw, String Fw, String Sn, String Mn);

	/** customPost is the data of a send-data request, orginData the whole frame it came in. */
	void onCustomPost(byte[] customPost, byte[] orginData);

	void onError(BluetoothGatt gatt, BleGattOnStatus status, int reason);

	void onHeartRateChanged(short hr);

	void onConnected();

	void onDisconnected();

	void onPushComplete();

	void onResponeComplete();

	void onPostUnitReceived(byte[] postUnit);
}
