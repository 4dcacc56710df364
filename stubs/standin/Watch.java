/*
 * STAND-IN for a device: the watch / heart-rate monitor. A plain stand-in, not the device's
 * firmware: it plugs into Robolectric's Bluetooth shadows (see WatchGatt), advertises, offers the
 * services of BleGattAttribute, answers from its own thread as a Bluetooth stack does, and speaks
 * the device's side of the link with the project's own ProtoBytesTx / ProtoBytesRx, Stream
 * messages and s* records.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.talbelor.ble.BleDevOperation.OpCode;
import com.talbelor.ble.BleGattAttribute;
import com.talbelor.ble.ProtoBytesRx;
import com.talbelor.ble.ProtoBytesTx;
import com.talbelor.device.Utils;
import com.talbelor.device.sAlarm;
import com.talbelor.device.sCalendar;
import com.talbelor.device.sCtrlOption;
import com.talbelor.device.sDatumsSum;
import com.talbelor.device.sRequestDatums;
import com.talbelor.device.sSedentar;
import com.talbelor.device.sTime;
import com.talbelor.device.sUserInfo;
import com.talbelor.device.sUserTarget;
import com.talbelor.stream.Stream;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

public class Watch implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	private static final String TAG = "Watch";
	public static final String NAME = "FGH 0001";
	public static final String ADDRESS = "C0:FF:EE:00:00:01";
	/** Another advertiser in range, whose name's first word is not FGH. */
	public static final String OTHER_NAME = "FGW 0002";
	public static final String OTHER_ADDRESS = "C0:FF:EE:00:00:02";
	private static final int DATUMS_PER_REQUEST = 5;
	private static final int CONNECTION_INTERVAL_MS = 20;

	// The watch's own state; tests and the console may change it.
	public volatile int battery = 87;
	public volatile int rssi = -60;
	public volatile String manufacturer = "Talbelor", hardware = "HW 1.2", firmware = "FW 3.4", serial = "SN 0001";
	/** false: the watch is out of reach; a connection attempt fails after a time-out. */
	public volatile boolean inRange = true;
	/** Writes that the phone's stack refuses next, as it does while another operation is pending. */
	public volatile int refusedWrites;
	/** The records that a sync sends, each an s* record's bytes, in this order. */
	public final Map<OpCode, byte[]> records = new LinkedHashMap<>();
	/** The action datums it logged, 34 bytes each: the record's UTC at 0-3, its steps at 4-7. */
	public final List<byte[]> datums = new ArrayList<>();

	// What it received.
	public volatile byte[] zone;
	public volatile String lastPush = "";
	/** The control actions pushed to it: 32 switches its GPS on, 64 off. */
	public final List<Integer> actions = new CopyOnWriteArrayList<>();
	public final List<byte[]> ephFrames = new CopyOnWriteArrayList<>();
	private volatile boolean linked;

	private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "watch");
		t.setDaemon(true);
		return t;
	});
	private final BluetoothGattService[] services;
	private final BluetoothGattCharacteristic hrm, indication, write, zoneChr;
	private final Map<BluetoothGattCharacteristic, Supplier<byte[]>> readable = new LinkedHashMap<>();
	private BluetoothGatt gatt;
	private boolean notifying, indicating;
	private final ProtoBytesRx rx = new ProtoBytesRx();
	private int sequence = 0, awaitedCommand = 0, awaitedSequence = 0;
	private final Queue<byte[]> pending = new LinkedList<>();

	public Watch() {
		BluetoothGattService heartRate = service(BleGattAttribute.UUID128_STRING_SERVICE_HEART_RATE_SERVICE);
		hrm = characteristic(heartRate, BleGattAttribute.UUID128_STRING_CHARACT_HEART_RATE_MEASUREMENT,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BleGattAttribute.UUID128_STRING_DESCRIPTOR_CILENT_CONFIG);
		readable.put(characteristic(heartRate, BleGattAttribute.UUID128_STRING_CHARACT_BODY_SENSOR_LOCATION,
				BluetoothGattCharacteristic.PROPERTY_READ, null), () -> new byte[] {2});
		BluetoothGattService info = service(BleGattAttribute.UUID128_STRING_SERVICE_DEVICE_INFORMATION);
		readable.put(characteristic(info, BleGattAttribute.UUID128_STRING_CHARACT_MANUFACTRUER_NAME_STRING,
				BluetoothGattCharacteristic.PROPERTY_READ, null), () -> manufacturer.getBytes());
		readable.put(characteristic(info, BleGattAttribute.UUID128_STRING_CHARACT_HARDWARE_STRING,
				BluetoothGattCharacteristic.PROPERTY_READ, null), () -> hardware.getBytes());
		readable.put(characteristic(info, BleGattAttribute.UUID128_STRING_CHARACT_FIRMWARE_STRING,
				BluetoothGattCharacteristic.PROPERTY_READ, null), () -> firmware.getBytes());
		readable.put(characteristic(info, BleGattAttribute.UUID128_STRING_CHARACT_SERIAL_NUMBER_STRING,
				BluetoothGattCharacteristic.PROPERTY_READ, null), () -> serial.getBytes());
		BluetoothGattService batteryService = service(BleGattAttribute.UUID128_STRING_SERVICE_BATTERY_SERVICE);
		readable.put(characteristic(batteryService, BleGattAttribute.UUID128_STRING_CHARACT_BATTERY_LEVEL,
				BluetoothGattCharacteristic.PROPERTY_READ, null), () -> new byte[] {(byte) battery});
		BluetoothGattService stream = service(BleGattAttribute.UUID128_STRING_SERVICE_LE_STREAM_SERVICE);
		zoneChr = characteristic(stream, BleGattAttribute.UUID128_STRING_CHARACT_LE_HRZONE_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		BluetoothGattService link = service(BleGattAttribute.UUID128_STRING_SERVICE_LE_WECHAT_SERVICE);
		write = characteristic(link, BleGattAttribute.UUID128_STRING_CHARACT_LE_WECHAT_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, null);
		indication = characteristic(link, BleGattAttribute.UUID128_STRING_CHARACT_LE_WECHAT_INDICATION,
				BluetoothGattCharacteristic.PROPERTY_INDICATE, BleGattAttribute.UUID128_STRING_DESCRIPTOR_LE_WECHAT_INDICATION);
		readable.put(characteristic(link, BleGattAttribute.UUID128_STRING_CHARACT_LE_WECHAT_READ,
				BluetoothGattCharacteristic.PROPERTY_READ, null), () -> ADDRESS.getBytes());
		services = new BluetoothGattService[] {heartRate, info, batteryService, stream, link};

		int now = (int) (System.currentTimeMillis() / 1000);
		records.put(OpCode.OPCODE_POST_TIME, new sTime((short) 32, (short) 0, now).getBytes().clone());
		records.put(OpCode.OPCODE_POST_ALARM, new sAlarm(1, true, true, 7, 30, 0).getBytes().clone());
		records.put(OpCode.OPCODE_POST_CALENDAR, new sCalendar(5, now + 3600).getBytes().clone());
		records.put(OpCode.OPCODE_POST_SEDENTAR, new sSedentar(true, (short) 60).getBytes().clone());
		records.put(OpCode.OPCODE_POST_USER_INFO, new sUserInfo(1, (short) 170, (short) 60, 30).getBytes().clone());
		records.put(OpCode.OPCODE_POST_USER_TARGET,
				new sUserTarget(8000, 60, 300, 5000, 480, 6, 3000, 2500, (byte) 100, (byte) 170).getBytes().clone());
		records.put(OpCode.OPCODE_POST_CTRL_OPTION, new sCtrlOption(0x41).getBytes().clone());
	}

	private static BluetoothGattService service(String uuid) {
		return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties,
			String descriptor) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if (descriptor != null)
			c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(descriptor),
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		return c;
	}

	/** Starts advertising: a scan, as the phone's stack runs it, finds this watch and the other advertiser. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setGattConnectionInterceptor(this);
		BluetoothDevice other = adapter.getRemoteDevice(OTHER_ADDRESS);
		shadowOf(other).setName(OTHER_NAME);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(device, NAME));
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisement(other, OTHER_NAME));
	}

	private static ScanResult advertisement(BluetoothDevice device, String name) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
		record.write(name.length() + 1);
		record.write(0x09);
		record.write(name.getBytes(), 0, name.length());
		// manufacturer specific data: id 0x5A59 (little-endian) and 6 bytes
		record.write(new byte[] {9, (byte) 0xFF, 0x59, 0x5A, 0, 0, 0, 0, 0, 0}, 0, 10);
		return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, System.nanoTime());
	}

	@Override
	public void onNewGattConnection(BluetoothGatt newGatt) {
		WatchGatt shadow = Shadow.extract(newGatt);
		if (!inRange) {
			// as a stack does when the device does not answer: the attempt fails after a time-out
			thread.schedule(() -> {
				if (!shadow.isClosed())
					shadow.getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED);
			}, 1, TimeUnit.SECONDS);
			return;
		}
		for (BluetoothGattService service : services)
			shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(hrm);
		shadow.allowCharacteristicNotification(indication);
		shadow.watch = this;
		thread.schedule(() -> {
			gatt = newGatt;
			notifying = indicating = linked = false;
			rx.clearBuffer();
			shadow.notifyConnection(ADDRESS);
		}, 100, TimeUnit.MILLISECONDS);
	}

	private BluetoothGattCallback callback() {
		return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
	}

	public boolean gps() {
		return !actions.isEmpty() && actions.get(actions.size() - 1) == 32;
	}

	/** Whether the link is up and the app has answered its auth and init requests. */
	public boolean linked() {
		return linked && connected();
	}

	private boolean connected() {
		return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
	}

	// ---- requests from the phone, answered from the watch's thread ----

	boolean read(BluetoothGatt from, BluetoothGattCharacteristic c) {
		Supplier<byte[]> value = readable.get(c);
		if (value == null)
			return false;
		thread.execute(() -> {
			byte[] v = value.get();
			c.setValue(v);
			callback().onCharacteristicRead(from, c, v, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	boolean write(BluetoothGatt from, BluetoothGattCharacteristic c) {
		byte[] value = c.getValue().clone();
		if (c != write && c != zoneChr)
			return false;
		if (refusedWrites > 0) {
			refusedWrites--;
			return false;
		}
		thread.execute(() -> {
			if (c == zoneChr)
				zone = value;
			callback().onCharacteristicWrite(from, c, BluetoothGatt.GATT_SUCCESS);
			if (c == write)
				receive(value);
		});
		return true;
	}

	boolean writeDescriptor(BluetoothGatt from, BluetoothGattDescriptor d) {
		byte[] value = d.getValue().clone();
		thread.execute(() -> {
			if (d.getCharacteristic() == hrm) {
				notifying = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else if (d.getCharacteristic() == indication) {
				indicating = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				if (indicating)
					request(10001, Stream.AuthRequest.getDefaultInstance().toByteArray(), 20001);
			}
			callback().onDescriptorWrite(from, d, BluetoothGatt.GATT_SUCCESS);
		});
		return true;
	}

	boolean readRssi(BluetoothGatt from) {
		thread.execute(() -> callback().onReadRemoteRssi(from, rssi, BluetoothGatt.GATT_SUCCESS));
		return true;
	}

	// ---- what the watch does by itself ----

	/** Measures bpm and notifies it: the 8-bit format, or the 16-bit one when bpm needs it. */
	public void heartRate(int bpm) {
		measurement(bpm > 255 ? new byte[] {BleGattAttribute.HRM_FLAG_MASK_HR_VALUE_16BIT, (byte) bpm, (byte) (bpm >> 8)}
				: new byte[] {0, (byte) bpm});
	}

	/** Notifies one Heart Rate Measurement value as it is given. */
	public void measurement(byte[] value) {
		thread.execute(() -> {
			if (connected() && notifying)
				notify(hrm, value);
		});
	}

	/** Indicates one piece on the link as it is given, whatever its frame says. */
	public void indication(byte[] piece) {
		thread.execute(() -> notify(indication, piece));
	}

	/** Ends the link, reported a few connection intervals later, as a stack does, unless the app closed it first. */
	public void drop() {
		thread.schedule(() -> {
			if (connected())
				((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(ADDRESS);
		}, 5 * CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	/** Logs n action datums, one a minute up to now, and sends its records with the datums sum. */
	public void sync(int n) {
		thread.execute(() -> {
			int now = (int) (System.currentTimeMillis() / 1000);
			datums.clear();
			for (int i = 0; i < n; i++) {
				byte[] datum = new byte[34];
				Utils.addInt2Bytes(datum, 0, now - (n - i) * 60);
				Utils.addInt2Bytes(datum, 4, 100 * (i + 1));
				datums.add(datum);
			}
			ByteArrayOutputStream units = new ByteArrayOutputStream();
			for (Map.Entry<OpCode, byte[]> record : records.entrySet())
				unit(units, record.getKey(), record.getValue());
			unit(units, OpCode.OPCODE_POST_DATUMS_SUM, new sDatumsSum(n).getBytes().clone());
			sendData(units.toByteArray());
		});
	}

	public void close() {
		thread.shutdownNow();
	}

	// ---- the link ----

	private static void unit(ByteArrayOutputStream units, OpCode opcode, byte[] record) {
		units.write(record.length + 2);
		units.write(opcode.ordinal());
		units.write(record, 0, record.length);
	}

	private void notify(BluetoothGattCharacteristic c, byte[] value) {
		c.setValue(value);
		callback().onCharacteristicChanged(gatt, c, value);
	}

	/** Sends a request frame as indications and waits for the response with responseId. */
	private void request(int commandId, byte[] body, int responseId) {
		if (!connected() || !indicating)
			return;
		awaitedCommand = responseId;
		awaitedSequence = ++sequence;
		ProtoBytesTx frame = new ProtoBytesTx(commandId, sequence, body);
		byte[] piece;
		while ((piece = frame.getBleBuffer()) != null) {
			try {
				Thread.sleep(CONNECTION_INTERVAL_MS); // one indication a connection interval
			} catch (InterruptedException e) {
				return;
			}
			notify(indication, piece);
		}
	}

	private void sendData(byte[] data) {
		request(10002, Stream.SendDataRequest.newBuilder().setData(ByteString.copyFrom(data))
				.setType(Stream.EmDeviceDataType.EDDT_manufatureSvr).build().toByteArray(), 20002);
	}

	private void receive(byte[] piece) {
		rx.addBytes(piece);
		if (rx.getRealizeLength() < rx.getTargetLength())
			return;
		int command = rx.getCommandId();
		int seq = rx.getSequenceNumber();
		byte[] body = rx.getStreamBuffer();
		rx.clearBuffer();
		try {
			if (command == 30001) {
				push(Stream.RecvDataPush.parseFrom(body).getData().toByteArray());
				return;
			}
			if (command != awaitedCommand || seq != awaitedSequence) {
				Log.e(TAG, "unexpected response " + command + "/" + seq + ", awaited " + awaitedCommand + "/" + awaitedSequence);
				return;
			}
			awaitedCommand = 0;
			if (command == 20001 && Stream.AuthResponse.parseFrom(body).getBaseResponse().getErrCode() == 0)
				request(10003, Stream.InitRequest.getDefaultInstance().toByteArray(), 20003);
			else if (command == 20003 && Stream.InitResponse.parseFrom(body).getBaseResponse().getErrCode() == 0)
				linked = true;
			else if (command == 20002 && !pending.isEmpty())
				sendData(pending.remove());
		} catch (com.google.protobuf.InvalidProtocolBufferException e) {
			Log.e(TAG, "bad frame " + command + ": " + e);
		}
	}

	/** Reads the units of a push: [unit length][opcode][record]. */
	private void push(byte[] data) {
		StringBuilder opcodes = new StringBuilder();
		for (int i = 0; i + 2 <= data.length && data[i] >= 2; i += data[i] & 0xFF) {
			OpCode opcode = OpCode.values()[data[i + 1]];
			byte[] record = Arrays.copyOfRange(data, i + 2, i + (data[i] & 0xFF));
			opcodes.append(opcodes.length() > 0 ? " " : "").append(opcode);
			if (opcode == OpCode.OPCODE_PUSH_REQUEST_DATUMS)
				sendDatums(new sRequestDatums(record));
			else if (opcode == OpCode.OPCODE_PUSH_CTRL_ACTION)
				actions.add(Utils.bytes2Int(record, 0));
			else if (opcode == OpCode.OPCODE_PUSH_EPH && ubxChecked(record))
				ephFrames.add(record);
		}
		lastPush = opcodes.toString();
	}

	/** Answers a datums request with the datums in its range, then the empty datums record. */
	private void sendDatums(sRequestDatums request) {
		pending.clear();
		ByteArrayOutputStream units = new ByteArrayOutputStream();
		int count = 0;
		for (byte[] datum : datums) {
			int utc = Utils.bytes2Int(datum, 0);
			if (utc < request.OldestUtc || utc > request.NewestUtc)
				continue;
			unit(units, OpCode.OPCODE_POST_DATUMS, datum);
			if (++count % DATUMS_PER_REQUEST == 0) {
				pending.add(units.toByteArray());
				units.reset();
			}
		}
		unit(units, OpCode.OPCODE_POST_DATUMS, new byte[0]);
		pending.add(units.toByteArray());
		sendData(pending.remove());
	}

	/** A whole UBX frame whose checksum holds. */
	static boolean ubxChecked(byte[] frame) {
		return frame.length >= 8 && frame.length == 8 + ((frame[4] & 0xFF) | (frame[5] & 0xFF) << 8)
				&& Arrays.equals(frame, AgpsServer.ubx(frame[2], frame[3], Arrays.copyOfRange(frame, 6, frame.length - 2)));
	}
}
