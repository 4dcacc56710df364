/*
 * Names the GATT callback stage reported with an error to onError.
 */
package com.talbelor.ble;

public enum BleGattOnStatus {
	ON_STATE_CHANGED,
	ON_CHAR_CHANGED,
	ON_DISCOVERED,
	ON_READ,
	ON_WRITE,
}
