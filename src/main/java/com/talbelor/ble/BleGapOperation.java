/*
 * Runs time-limited BLE scans and reports found devices through LeDeviceScanCallback. On API 21
 * and above it uses BluetoothLeScanner with a filter on MAC address and manufacturer data. Below
 * that it uses the legacy adapter scan and reads the name from the raw advertisement. With
 * keywords set, a device is reported only when its name's text before the first space equals them.
 * A Handler schedules LeDeviceScanStop, and mScanning stops a second start from overlapping a
 * running scan.
 */
package com.talbelor.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BleGapOperation {
	private final String TAG = BleGapOperation.class.getSimpleName();
	/**
	 * AD type of the complete local name in Bluetooth advertising data.
	 */
	private static final byte RECORD_TYPE_NAME = 0x09;

	private ScanSettings mSettings = null;
	private List<ScanFilter> mFilters = new ArrayList<ScanFilter>();

	private BluetoothAdapter mAdapter = null;
	private BluetoothLeScanner mLeScanner = null;

	private LeDeviceScanCallback mLeDeviceCallback = null;

	private ScanCallback mCallback = null;
	private BluetoothAdapter.LeScanCallback mLeCallback = null;

	private short mManufactureId = 0x5A59;
	private byte[] mManufactureSpecificData = new byte[] { 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };
	private byte[] mManufactureSpecificDataMask = new byte[] { 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };
	
	/**
	 * Built without a Looper argument, so it binds to the constructing thread's Looper, and the
	 * auto-stop runs there.
	 */
	private Handler mHandler = new Handler();
	@SuppressLint("NewApi")
	private final int mSysVersion = Build.VERSION.SDK_INT;	
	/**
	 * API level where BluetoothLeScanner first exists.
	 */
	private final int mMinSdkIntCode = 21;
	@SuppressLint("NewApi")
	private boolean mScanning = false;

	public interface LeDeviceScanCallback {
		void OnLeDeviceScanStop();

		void OnLeDeviceFound(BluetoothDevice device, String updateName, int rssi);
	}

	@SuppressLint("NewApi")
	public BleGapOperation(LeDeviceScanCallback callback) {
		mLeDeviceCallback = callback;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		
		Log.e(TAG, "mSysVersion = "+mSysVersion);
		if (mSysVersion >= mMinSdkIntCode) {
			 mLeScanner = mAdapter.getBluetoothLeScanner();
		}else{
			Log.e(TAG, "error: mSysVersion = "+mSysVersion);
		}
		
	}

	@SuppressLint("NewApi")
	public void LeDeviceScanStart(String mac, final String keywords, int mSeconds) {
		if (!mScanning) {
			if (mSysVersion >= mMinSdkIntCode) {
				ScanFilter fileter = new ScanFilter.Builder()
						.setDeviceAddress(mac)
						.setManufacturerData(mManufactureId,
								mManufactureSpecificData,
								mManufactureSpecificDataMask).build();
				// One filter is added per start, and LeDeviceScanStop clears the list so filters
				// do not pile up across scans.
				mFilters.add(fileter);
				mSettings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
						.setReportDelay(0).build();
				mCallback = new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						if (mLeDeviceCallback != null) {
							if (keywords == null) {
								mLeDeviceCallback.OnLeDeviceFound(result
										.getDevice(), result.getDevice()
										.getName(), result.getRssi());
							} else {
								String nName = result.getDevice().getName();
								Log.e(TAG, "Result--nName--!--"+ nName);	
								// With keywords "Band", the name "Band 1A2B" matches. "Bander 1"
								// fails the prefix, and "Band" fails because it has no space and
								// is not longer than the keywords.
								if(nName != null && nName.length() > keywords.length() && nName.indexOf(' ') >= 0){
									String nNameKeyWords = nName.substring(0,nName.indexOf(' '));
									if(nNameKeyWords.equals(keywords)){
										mLeDeviceCallback
										.OnLeDeviceFound(result.getDevice(), result
												.getDevice().getName(), result
												.getRssi());
									}
								}						
							}
						}
					}

					@Override
					public void onBatchScanResults(List<ScanResult> results) {
						Log.e(TAG, "Scan stop!!!");
					}

				};

				mLeScanner = mAdapter.getBluetoothLeScanner();
				mLeScanner.startScan(mFilters, mSettings, mCallback);

			} else {
				mLeCallback = new BluetoothAdapter.LeScanCallback() {
					@Override
					public void onLeScan(BluetoothDevice device, int rssi,
							byte[] scanRecord) {
						if (mLeDeviceCallback != null) {
							if (keywords == null) {
								mLeDeviceCallback.OnLeDeviceFound(device,
										getDeviceNameFromRecord(scanRecord),
										rssi);
							} else {
								String nName = getDeviceNameFromRecord(scanRecord);
								if(nName != null && nName.length() > keywords.length() && nName.indexOf(' ') >= 0){
									String nNameKeyWords = nName.substring(0,nName.indexOf(' '));
									if(nNameKeyWords.equals(keywords)){
										mLeDeviceCallback.OnLeDeviceFound(device,
												getDeviceNameFromRecord(scanRecord), rssi);
									}
								}						
							}
						}
					}
				};
				// The legacy path has no filters, so mac is not applied here.
				mAdapter.startLeScan(mLeCallback);
			}
			
			mScanning = true;
			
			// Auto-stop after the delay, which goes through the same stop path as a manual call.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					LeDeviceScanStop();					
				}
			}, mSeconds);
		}
	}

	@SuppressLint("NewApi")
	public void LeDeviceScanStop() {
		if (mScanning) {
			mScanning = false;
			// Dropping the pending auto-stop keeps an earlier timer from ending a later scan after
			// a manual stop.
			mHandler.removeCallbacksAndMessages(null);
			if (mSysVersion >= mMinSdkIntCode) {
				mFilters.clear();
				mLeScanner.stopScan(mCallback);
			} else {
				mAdapter.stopLeScan(mLeCallback);
			}

			if (mLeDeviceCallback != null) {
				mLeDeviceCallback.OnLeDeviceScanStop();
			}
		}
	}

	public boolean isScanning(){
		return mScanning;
	}

	/**
	 * Walks AD structures of [length, type, data], where fieldLen includes the length byte. It
	 * stops at a zero or negative length or at a field running past the record, and returns the
	 * first 0x09 field's text or null. For [2,0x01,0x06,5,0x09,'B','a','n','d'] it skips 3 bytes
	 * and returns "Band".
	 */
	private static String getDeviceNameFromRecord(byte[] record) {
		int offset = 0;
		String result = null;
		int fieldLen;
		while (offset < record.length && (fieldLen = 1 + record[offset]) > 1) {
			if (fieldLen > record.length - offset) {
				break;
			}
			if (record[offset + 1] == RECORD_TYPE_NAME) {
				byte[] temp = new byte[fieldLen - 2];
				for (int i = 0; i < (fieldLen - 2); ++i) {
					temp[i] = record[offset + 2 + i];
				}
				result = new String(temp);
				break;
			}
			offset += fieldLen;
		}

		return result;
	}

}
