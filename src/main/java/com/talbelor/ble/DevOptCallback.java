package com.talbelor.ble;

import android.bluetooth.BluetoothGatt;

import com.talbelor.device.sActionDatums;
import com.talbelor.device.sAlarm;
import com.talbelor.device.sCalendar;
import com.talbelor.device.sCtrlOption;
import com.talbelor.device.sDatumsSum;
import com.talbelor.device.sSedentar;
import com.talbelor.device.sTime;
import com.talbelor.device.sUserInfo;
import com.talbelor.device.sUserTarget;

/**
 * What BleDevOperation reports to its user: the service binding, the link's state, the values read
 * from the device and each record that the device posts.
 */
public interface DevOptCallback {
	void onInitialize(BleDevOperation devOpt);

	void onConnected();

	void onDisconnected();

	void onHeartRateChanged(short hr);

	void onPostTime(sTime time);

	void onPostAlarm(sAlarm alarm);

	void onPostCalendar(sCalendar calendar);

	void onPostSedentar(sSedentar sedentar);

	void onPostUserInfo(sUserInfo userInfo);

	void onPostUserTarget(sUserTarget usertarget);

	void onPostCtrlOption(sCtrlOption ctrloption);

	/** datums is null for the empty record that ends a datums transfer. */
	void onPostActionDatums(sActionDatums datums);

	void onPostDatumsSum(sDatumsSum sum);

	void onError(BluetoothGatt gatt, BleGattOnStatus status, int reason);

	void onPushComplete();

	void onResponseComplete();

	void onPostUnitReceived(byte[] bytes);

	void onReadRssi(int rssi);

	void onReadBatteryLevel(int percent);

	void onReadDeviceInfor(String Hw, String Fw, String Sn, String Mn);
}
