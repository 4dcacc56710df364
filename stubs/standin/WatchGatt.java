/*
 * STAND-IN part of the watch (a device): the phone's side of its GATT link. A shadow of
 * BluetoothGatt, registered in robolectric.properties, that hands the app's requests to the
 * watch, which answers from its own thread as a Bluetooth stack does.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class WatchGatt extends ShadowBluetoothGatt {
	@RealObject
	private BluetoothGatt gatt;
	Watch watch;

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return watch != null ? watch.write(gatt, characteristic) : super.writeCharacteristic(characteristic);
	}

	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		return watch != null ? watch.read(gatt, characteristic) : super.readCharacteristic(characteristic);
	}

	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
		return watch != null ? watch.writeDescriptor(gatt, descriptor) : super.writeDescriptor(descriptor);
	}

	@Implementation
	protected boolean readRemoteRssi() {
		return watch != null ? watch.readRssi(gatt) : super.readRemoteRssi();
	}

	/** The stack ends the link later, from the watch's thread, and reports nothing once the app has closed it. */
	@Implementation
	protected void disconnect() {
		if (watch != null)
			watch.drop();
		else
			super.disconnect();
	}

	/** The stack clears its cache of the watch's services. */
	@Implementation
	protected boolean refresh() {
		return watch != null;
	}
}
