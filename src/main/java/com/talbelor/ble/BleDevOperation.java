/*
 * Wraps a bound BleGattService in a process-wide singleton. Initialize starts a thread that
 * prepares a Looper, binds the service and waits on mLock until onServiceConnected stores it. That
 * thread then builds the instance, passes it to the caller's onInitialize and loops until Destroy
 * quits it. The constructor installs a ProtoCallback that forwards service events to the caller's
 * DevOptCallback, except custom posts, which are split into length-opcode-payload units, decoded
 * into device structures and delivered to the callback. Outgoing commands are built in the same
 * unit format in mDatas and sent by BleDevOptCustomPush.
 */
package com.talbelor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.talbelor.device.sActionDatums;
import com.talbelor.device.sAlarm;
import com.talbelor.device.sCalendar;
import com.talbelor.device.sCtrlOption;
import com.talbelor.device.sDatumsSum;
import com.talbelor.device.sSedentar;
import com.talbelor.device.sTime;
import com.talbelor.device.sUserInfo;
import com.talbelor.device.sUserTarget;

public class BleDevOperation {
	private static final String TAG = BleDevOperation.class.getSimpleName();
	private static Context mContext = null;
	private static DevOptCallback mCallback = null;
	private static BleGattService mService = null;
	private static BleDevOperation mDevOpt = null;

	/**
	 * The bind thread waits on this monitor until the service arrives, and Destroy notifies it as
	 * well.
	 */
	private static Object mLock = new Object();
	private static Object mLock2 = new Object();

	/**
	 * Pending outgoing units joined end to end, where null means empty; it is cleared after a
	 * successful push or by BleDevOptArrayClr.
	 */
	private byte[] mDatas = null;

	private static ServiceConnection mServiceConnection = null;
	private static Looper mLooper = null;

	/**
	 * The constructor dereferences mService at once, so it runs only from the bind thread after
	 * the wait has seen a non-null service.
	 */
	private BleDevOperation(DevOptCallback callback) {
		mCallback = callback;
		mService.setProtoCallback(new ProtoCallback() {

			@Override
			public void onReadRssi(int rssi) {
				mCallback.onReadRssi(rssi);
			}

			@Override
			public void onReadBatteryLevel(int percent) {
				mCallback.onReadBatteryLevel(percent);
			}

			@Override
			public void onReadDeviceInfor(String Hw, String Fw, String Sn,
					String Mn) {
				mCallback.onReadDeviceInfor(Hw, Fw, Sn, Mn);
			}

			@Override
			public void onCustomPost(byte[] customPost, byte[] orginData) {
				Log.i(TAG, "onCustomPost:" + bytesToHexString(customPost));
				Log.i(TAG, "onCustomPost Size = " + customPost.length);
				Log.i(TAG, "onCustomPost orgin Size = " + orginData.length);
				Log.e(TAG,
						"customPostParser result: " + customPostParser(customPost));
			}

			@Override
			public void onError(BluetoothGatt gatt,
					BleGattOnStatus status, int reason) {
				mCallback.onError(gatt, status, reason);
			}

			@Override
			public void onHeartRateChanged(short hr) {
				mCallback.onHeartRateChanged(hr);
			}

			@Override
			public void onConnected() {
				mCallback.onConnected();
			}

			@Override
			public void onDisconnected() {
				mCallback.onDisconnected();
			}

			@Override
			public void onPushComplete() {
				mCallback.onPushComplete();
			}

			@Override
			public void onResponeComplete() {
				mCallback.onResponseComplete();
			}

			@Override
			public void onPostUnitReceived(byte[] postUnit) {
				mCallback.onPostUnitReceived(postUnit);
			}

		});

	}

	/**
	 * Returns at once, and the instance arrives later through onInitialize on the bind thread;
	 * mDevOpt is set only after the wait ends, so the guard skips re-initialization only from that
	 * point.
	 */
	public static void Initialize(Context context, DevOptCallback callback) {
		Log.e(TAG, "BleDevOperation --- Initialize");
		if (mDevOpt == null) {
			bindServiceThread th = new bindServiceThread(context, callback);
			th.start();
		}
	}

	/**
	 * Quitting the looper lets the bind thread's Looper.loop return; clearing mDevOpt lets
	 * Initialize bind again.
	 */
	public void Destroy() {
		synchronized (mLock) {
			mLock.notifyAll();
		}
		mContext.unbindService(mServiceConnection);
		mLooper.quit();
		mDevOpt = null;
	}

	public boolean writeHrZone(int min, int max) {
		// Rejected locally without touching the service, so (100, 180) is sent while (180, 180) or
		// (100, 300) returns false.
		if(min >= max || max > 255)
		return false;
			
		return mService.writeHrZone(min, max);
	}
	
	public void enableHrMonitor() {
		mService.enableHrmNotification(true);
	}
	
	public boolean readRemoteDeviceRSSI() {
		return mService.readRemoteDeviceRSSI();
	}

	public boolean readBatteryLevel() {
		return mService.readBatteryLevel();
	}

	public boolean readDeviceInfor() {
		return mService.readDeviceInfor();
	}

	public boolean InitializeConnectionIfConnected(String mac) {
		return mService.InitializeConnectionIfConnected(mContext, mac);
	}
	public void connect(BluetoothDevice device, boolean auto) {
		mService.connect(device, auto);
	}

	public void disconnect() {
		mService.disconnect();
	}

	public void close() {
		mService.close();
	}
	
	public void refreshDeviceCache() {
		mService.refreshDeviceCache();
	}
	
	/**
	 * Each unit is [data.length + 2, opcode ordinal, data...], for example OPCODE_PUSH_TIME with 6
	 * bytes gives [8, 1, d0..d5]; the length byte is a cast, so payloads must stay under 254
	 * bytes.
	 */
	public void BleDevOptArrayBuild(OpCode opcode, byte[] data) {
		if (mDatas == null || mDatas.length == 0) {
			mDatas = new byte[data.length + 2];
			mDatas[0] = (byte) (data.length + 2);
			mDatas[1] = (byte) opcode.ordinal();
			System.arraycopy(data, 0, mDatas, 2, data.length);
		} else {
			// The copy is needed because mDatas is replaced by the larger array before the old
			// units are copied back.
			byte[] temp = mDatas.clone();
			mDatas = new byte[temp.length + data.length + 2];
			// Appending a 3-byte unit with opcode 2 to an 8-byte buffer gives 13 bytes, with 5 and
			// 2 at indexes 8 and 9; the header and the old content occupy disjoint ranges, so
			// write order does not matter.
			mDatas[temp.length] = (byte) (data.length + 2);
			mDatas[temp.length + 1] = (byte) opcode.ordinal();
			System.arraycopy(temp, 0, mDatas, 0, temp.length);
			System.arraycopy(data, 0, mDatas, temp.length + 2, data.length);
		}
	}

	public void BleDevOptArrayClr() {
		mDatas = null;
	}

	/**
	 * utc is passed through with the buffer; if the service is missing, mDatas is kept so the same
	 * units can be pushed later.
	 */
	public void BleDevOptCustomPush(int utc){

		if(mService == null) {
			Log.e(TAG, "error! mService == null");
		} else {
			mService.pushCustomData(mDatas, utc);
			mDatas = null;
		}
	}

	/**
	 * Decodes one unit [length, opcode, payload]. It returns -1 for an opcode at or beyond
	 * OPCODE_NUMBERS, -2 for a length over 64 and -3 for a length under 2. It returns -4 for a
	 * non-post opcode or a length other than the structure's length + 2, and otherwise 0 after the
	 * callback.
	 */
	private int ManufDataDeal(byte[] data) {
		int error_code = 0;

		// data[1] is a signed byte, so opcode bytes 0x80 and above pass this check, match no
		// branch and end as -4.
		if(data[1] >= OpCode.OPCODE_NUMBERS.ordinal())
			return -1;
		if(data[0] > 64)
			return -2;
		if(data[0] < 2)
			return -3;

		boolean formatOk = false;
		if(data[1] == OpCode.OPCODE_POST_TIME.ordinal()) {
			if(data[0] == (sTime.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				// Only data[0] - 2 payload bytes are copied, so stale bytes left in the caller's
				// reused 64-byte buffer past the unit are never read.
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sTime nsTime = new sTime(buf);
				mCallback.onPostTime(nsTime);
			}
		} else if(data[1] == OpCode.OPCODE_POST_ALARM.ordinal()) {
			if(data[0] == (sAlarm.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sAlarm nsAlarm = new sAlarm(buf);
				mCallback.onPostAlarm(nsAlarm);
			}
		} else if(data[1] == OpCode.OPCODE_POST_CALENDAR.ordinal()) {
			if(data[0] == (sCalendar.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sCalendar nsCalendar = new sCalendar(buf);
				mCallback.onPostCalendar(nsCalendar);
			}
		} else if (data[1] == OpCode.OPCODE_POST_SEDENTAR.ordinal()) {
			if (data[0] == (sSedentar.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sSedentar nsSedentar = new sSedentar(buf);
				mCallback.onPostSedentar(nsSedentar);
			}
		} else if(data[1] == OpCode.OPCODE_POST_USER_INFO.ordinal()) {
			if(data[0] == (sUserInfo.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sUserInfo nsUserInfo = new sUserInfo(buf);
				mCallback.onPostUserInfo(nsUserInfo);
			}
		} else if(data[1] == OpCode.OPCODE_POST_USER_TARGET.ordinal()) {
			if(data[0] == (sUserTarget.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sUserTarget nsUserTarget = new sUserTarget(buf);
				mCallback.onPostUserTarget(nsUserTarget);
			}
		} else if(data[1] == OpCode.OPCODE_POST_CTRL_OPTION.ordinal()) {
			if(data[0] == (sCtrlOption.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sCtrlOption nsCtrlOption = new sCtrlOption(buf);
				mCallback.onPostCtrlOption(nsCtrlOption);
			}
		} else if(data[1] == OpCode.OPCODE_POST_DATUMS_SUM.ordinal()) {
			if(data[0] == (sDatumsSum.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sDatumsSum nsDatumsSum = new sDatumsSum(buf);
				mCallback.onPostDatumsSum(nsDatumsSum);
			}
		} else if(data[1] == OpCode.OPCODE_POST_DATUMS.ordinal()) {
			// A header-only datums unit is accepted and reported as null instead of being
			// rejected.
			if(data[0] == 2) {
				formatOk = true;
				mCallback.onPostActionDatums(null);
			} else if(data[0] == (sActionDatums.length() + 2)) {
				formatOk = true;
				byte[] buf = new byte[data[0] - 2];
				System.arraycopy(data, 2, buf, 0, data[0] - 2);
				sActionDatums nsActionDatums = new sActionDatums(buf);
				mCallback.onPostActionDatums(nsActionDatums);
			}
		}

		// Header and push opcodes (ordinals 0 to 19) fall through every branch and land here.
		if(!formatOk)
			return -4;

		return error_code;
	}

	/**
	 * Walks the post unit by unit, copying each into a 64-byte buffer for ManufDataDeal and
	 * stopping at the first nonzero code. Empty data returns 0, and more than 10240 bytes returns
	 * -1. For [4,20,a,b,3,21,c], units of 4 and 3 bytes are dispatched in turn.
	 */
	private int customPostParser(byte[] data) {
		int error_code = 0;
		byte[] buffer = new byte[64];

		if(data.length > 10*1024)
			return -1;
		int i = 0;

		while(i < data.length) {
			// The signed read makes length bytes of 0x80 and above negative, so they fail the next
			// check.
			int unitLength = data[i];

			// a unit length that cannot advance the cursor, does not fit the buffer or runs past the data is invalid
			if(unitLength <= 0)
				return -3;
			if(unitLength > buffer.length || unitLength > data.length - i)
				return -2;

			// This copy is the only place i advances, which is why a non-positive length must be
			// rejected first.
			for(int j = 0; j < unitLength; j++)
				buffer[j] = data[i++];

			// A 1-byte unit consumes its byte and is skipped rather than passed on, where it would
			// get -3.
			if(unitLength < 2)
				continue;

			error_code = ManufDataDeal(buffer);

			if(error_code != 0)
				return error_code;
		}

		return error_code;
	}

	/**
	 * Null or empty input yields null rather than an empty string; each byte is masked to 0-255
	 * and padded to two lowercase digits, so {0x0A, (byte) 0xFF} becomes "0aff".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * The constructor runs on the caller's thread and fills the shared statics; run executes on
	 * the new thread.
	 */
	private static class bindServiceThread extends Thread {

		public bindServiceThread(Context context, DevOptCallback callback) {
			mContext = context;
			mCallback = callback;
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName,
						IBinder service) {
					mService = ((BleGattService.LocalBinder) service)
							.getService();
					synchronized (mLock) {
						mLock.notifyAll();
					}

				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
				}
			};

		}

		@Override
		public void run() {
			// A Looper is prepared so this thread can block in Looper.loop at the end, and it is
			// saved so Destroy can quit it.
			Looper.prepare();
			mLooper = Looper.myLooper();
			mService = null;
			Intent it = new Intent(mContext, BleGattService.class);
			mContext.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
			Log.e(TAG, "wait bind...");
			synchronized (mLock) {
				try {
					// The loop rechecks mService, so a notify with no service yet, such as from
					// Destroy, keeps the thread waiting.
					while (mService == null)
						mLock.wait();
				} catch (InterruptedException e) {

				}
			}

			mDevOpt = new BleDevOperation(mCallback);
			// onInitialize runs on this bind thread, not on the caller's thread.
			mCallback.onInitialize(mDevOpt);
			Looper.loop();
		}
	}

	/**
	 * Each ordinal is the opcode byte on the wire, so reordering or inserting constants shifts
	 * every later code. Ordinals 1 to 19 are sent to the device, 20 to 28 are posts decoded by
	 * ManufDataDeal, and OPCODE_NUMBERS (29) bounds valid codes.
	 */
	public enum OpCode {
		OPCODE_HEADER,
		OPCODE_PUSH_TIME, //1
		OPCODE_PUSH_ALARM, //2
		OPCODE_PUSH_CALENDAR, //3
		OPCODE_PUSH_SEDENTAR,
		OPCODE_PUSH_USER_INFO,
		OPCODE_PUSH_USER_TARGET,
		OPCODE_PUSH_CTRL_OPTION,

		OPCODE_PUSH_CTRL_ACTION,
		OPCODE_PUSH_DISPLAY_INFO,
		OPCODE_PUSH_DISPLAY_CONTENT,
		OPCODE_PUSH_CALLING_REMAINDER,
		OPCODE_PUSH_MISCALL_REMAINDER,
		OPCODE_PUSH_MESSAGE_REMAINDER,
		OPCODE_PUSH_MESSAGE_CONTENT,
		OPCODE_PUSH_FRIENDS_INTERACTION,
		OPCODE_PUSH_REQUEST_DATUMS_SUM,
		OPCODE_PUSH_REQUEST_DATUMS,
		OPCODE_PUSH_DATUMS,
		OPCODE_PUSH_EPH,

		/* Device to App */
		OPCODE_POST_TIME, //20
		OPCODE_POST_ALARM,
		OPCODE_POST_CALENDAR,//22
		OPCODE_POST_SEDENTAR,
		OPCODE_POST_USER_INFO,
		OPCODE_POST_USER_TARGET,//25
		OPCODE_POST_CTRL_OPTION,
		OPCODE_POST_DATUMS_SUM,
		OPCODE_POST_DATUMS,

		OPCODE_NUMBERS,
	}
}
