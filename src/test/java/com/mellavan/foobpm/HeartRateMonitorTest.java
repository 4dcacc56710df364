/*
 * Robolectric tests of the heart-rate screen and of the library calls behind it. They cover the
 * 20-second scan and its timer, the filter that lists only the watch, and the name, battery and
 * heart rate shown once connected. They also cover the limit lists, the zone write and its
 * refusals, unbinding, and a dropped link. Replies from the watch come in asynchronously, so
 * results are awaited with Host.waitFor, or confirmed through ShadowLog entries under the
 * activity's and the service's tags.
 */
package com.mellavan.foobpm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.talbelor.ble.BleDevOperation;
import com.talbelor.ble.BleGapOperation;
import com.talbelor.ble.BleGattAttribute;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.Host;
import standin.Watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan, connect, heart rate, limits, zone, unbind, and the library's calls. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateMonitorTest {
    /**
     * Each test relies on this rule for Host.activity and Host.watch.
     */
    @Rule
    public final ExternalResource app = Host.app();

    /**
     * True when any log entry under tag has exactly this message; a partial match does not count.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void scanListsTheFghWatchAndLeavesOutTheOther() {
        Host.tap("rlayout_scan_device");
        // Only one device is listed, so the other advertiser the scan sees is filtered out.
        assertEquals(1, Host.rows().getCount());
        // A row is the name, a newline, padding spaces and the address in parentheses.
        assertEquals("FGH 0001\n                 (" + Watch.ADDRESS + ")", Host.rows().getItemAtPosition(0));
    }

    @Test
    public void scanStopsAfterTwentySeconds() {
        Host.tap("rlayout_scan_device");
        // Idling the main looper moves virtual time on by 20 seconds, which is enough to let the
        // scan's timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // When the scan stops, the dialog's title changes, and the status line shows the failure
        // message.
        Host.waitFor("the scan's stop", () -> Host.dialog().getTitleView().getText().toString().equals("扫描已停止"));
        assertEquals("扫描失败，请重启手表并重新启动本APP！", Host.text("txt_connect_state"));
        // a scan stopped early, then another: the first one's twenty seconds don't end the second
        Host.tap("rlayout_scan_device");
        Host.press(DialogAction.POSITIVE);
        // Worked example: the second scan starts 10 s after the first. After 15 s more, the first
        // would have reached 25 s, past its 20, while the second has run only 15 s and must still
        // be scanning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.tap("rlayout_scan_device");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        BleGapOperation gap = ReflectionHelpers.getField(Host.activity, "mBleGapOpt");
        // Runs whatever the scanner's own handler has posted, so a leftover stop from the first
        // scan would take effect before the check.
        shadowOf(((Handler) ReflectionHelpers.getField(gap, "mHandler")).getLooper()).idle();
        assertTrue(gap.isScanning());
    }

    @Test
    public void aScannerMadeWhileBluetoothWasOffScansOnceItIsOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With scans no longer always available, disabling the adapter really stops BLE scanning.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.disable();
        // Replaces the activity's scanner with one built while Bluetooth was off, reusing the
        // activity's callback.
        ReflectionHelpers.setField(Host.activity, "mBleGapOpt",
                new BleGapOperation(ReflectionHelpers.getField(Host.activity, "mGapOptCallback")));
        adapter.enable();
        Host.tap("rlayout_scan_device");
        // Once the adapter is on, that scanner still finds the watch.
        assertEquals(1, Host.rows().getCount());
    }

    @Test
    public void connectShowsTheNameBatteryAndHeartRateLabel() {
        Host.connect();
        assertEquals("FGH 0001", Host.text("txt_device_name"));
        // 87% is the battery level the watch reports.
        assertEquals("电量：87%", Host.text("txt_battery_level"));
        assertEquals(View.VISIBLE, Host.view("txt_heart_rate_txt").getVisibility());
        // The zone button only becomes clickable once connected.
        assertTrue(Host.view("btn_set_device_heart").isClickable());
        assertTrue(ShadowToast.showedToast("设备连接成功"));
        // No dialog is left open after the connection.
        assertNull(Host.dialog());
    }

    @Test
    public void heartRateShowsBothFormatsAndIgnoresATooShortValue() {
        Host.connect();
        // 72 fits the 8-bit format of the measurement; 300 needs the 16-bit one.
        Host.watch.heartRate(72);
        Host.waitFor("8-bit rate", () -> Host.text("txt_heart_rate").equals("72"));
        Host.watch.heartRate(300);
        Host.waitFor("16-bit rate", () -> Host.text("txt_heart_rate").equals("300"));
        // The flags claim a 16-bit value, but only one value byte follows. The service logs the
        // measurement as too short and drops it, so the display keeps 300.
        Host.watch.measurement(new byte[] {BleGattAttribute.HRM_FLAG_MASK_HR_VALUE_16BIT, 0x10});
        Host.waitFor("the short value", () -> logged("BleGattService", "Heart rate measurement too short."));
        assertEquals("300", Host.text("txt_heart_rate"));
    }

    @Test
    public void limitsArePickedFromTheList() {
        Host.tap("txt_set_low");
        // The list holds 219 rows starting at 36, so row n means 36 + n: row 100 gives 136, and
        // row 218 gives 254, the last.
        assertEquals(219, Host.rows().getCount());
        assertEquals(36, Host.rows().getItemAtPosition(0));
        Host.row(100);
        assertEquals("136", Host.text("txt_set_low"));
        assertTrue(ShadowToast.showedToast("你的选择是：136"));
        Host.tap("txt_set_high");
        Host.row(218);
        assertEquals("254", Host.text("txt_set_high"));
        // Picking a row closes the list dialog.
        assertNull(Host.dialog());
    }

    @Test
    public void setZoneWritesMinAndMaxToTheWatch() {
        Host.connect();
        Host.tap("btn_set_device_heart");
        Host.waitFor("the zone at the watch", () -> Host.watch.zone != null);
        // The watch receives two bytes, low then high: the defaults 135 and 160 as unsigned
        // values.
        assertArrayEquals(new byte[] {(byte) 135, (byte) 160}, Host.watch.zone);
        assertTrue(ShadowToast.showedToast("设置成功"));
    }

    @Test
    public void setZoneRefusesWithoutDeviceWithLowNotBelowHighAndWhenNotConnected() {
        // No device has been picked yet.
        Host.tap("btn_set_device_heart");
        assertEquals("请先选择设备", ShadowToast.getTextOfLatestToast());
        // With inRange false the watch will not answer, so the picked device stays unconnected.
        Host.watch.inRange = false;
        Host.tap("rlayout_scan_device");
        Host.row(0);
        Host.tap("btn_set_device_heart");
        assertEquals("设备未连接，无法设置", ShadowToast.getTextOfLatestToast());
        Host.tap("txt_set_low");
        // Row 124 gives 160, equal to the high limit, and equal counts as not below it.
        Host.row(124);
        Host.tap("btn_set_device_heart");
        assertEquals("最低心率须小于最高心率", ShadowToast.getTextOfLatestToast());
        // None of the three refusals wrote a zone to the watch.
        assertNull(Host.watch.zone);
        // The failed connection ends in the activity's onError with status ON_STATE_CHANGED and
        // reason 133.
        Host.waitFor("the failed connection", () -> logged("MainActivity", "onErroron Status: ON_STATE_CHANGED reason: 133"));
    }

    /**
     * The screen's start state, which both a user's unbind and a drop from the watch must bring
     * back. It includes the limits, even after one was changed.
     */
    private static void assertReset() {
        assertEquals("点击此处扫描并连接设备", Host.text("txt_device_name"));
        assertEquals("", Host.text("txt_battery_level"));
        assertEquals("135", Host.text("txt_set_low"));
        assertEquals("160", Host.text("txt_set_high"));
        assertEquals(View.GONE, Host.view("txt_heart_rate_txt").getVisibility());
    }

    @Test
    public void unbindAsksThenDisconnectsAndResetsTheScreen() {
        Host.connect();
        Host.tap("txt_set_low");
        // Row 0 sets the low limit to 36, so its return to 135 after the unbind can be seen.
        Host.row(0);
        Host.tap("rlayout_scan_device");
        // While connected, the scan area asks about unbinding instead of scanning.
        assertEquals("解除绑定该设备？", Host.dialog().getTitleView().getText().toString());
        Host.press(DialogAction.POSITIVE);
        assertReset();
        assertFalse(Host.watch.linked());
    }

    @Test
    public void aDropFromTheWatchResetsTheScreen() {
        Host.connect();
        // The reset comes through the library's disconnect callback, so it is awaited.
        Host.watch.drop();
        Host.waitFor("the reset", () -> Host.text("txt_device_name").equals("点击此处扫描并连接设备"));
        assertReset();
        assertEquals("设备连接已断开", ShadowToast.getTextOfLatestToast());
        // A second connection after a drop works and reads the battery level again.
        Host.connect();
        assertEquals("电量：87%", Host.text("txt_battery_level"));
    }

    @Test
    public void libraryReadsRssiAndDeviceInformationRefreshesAndReconnects() {
        // From here on the library is driven directly, without the screen.
        BleDevOperation devOpt = ReflectionHelpers.getField(Host.activity, "mBleDevOpt");
        BluetoothManager manager = (BluetoothManager) Host.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Registers the watch as connected to GATT in the BluetoothManager, so
        // InitializeConnectionIfConnected can find it.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Watch.ADDRESS));
        // An address that is not among the connected devices returns false.
        assertFalse(devOpt.InitializeConnectionIfConnected("00:11:22:33:44:55"));
        assertTrue(devOpt.InitializeConnectionIfConnected(Watch.ADDRESS));
        Host.waitFor("the link", () -> Host.watch.linked());
        assertTrue(devOpt.readRemoteDeviceRSSI());
        // The RSSI of -60 reaches the activity through its onReadRssi callback.
        Host.waitFor("rssi", () -> logged("MainActivity", "onReadRssi: -60"));
        assertTrue(devOpt.readDeviceInfor());
        Host.waitFor("device information",
                () -> logged("MainActivity", "onReadDeviceInfor[ HW:HW 1.2 FW:FW 3.4 SN:SN 0001 MN:Talbelor ]"));
        devOpt.refreshDeviceCache();
        // This result is logged before refreshDeviceCache returns, so no wait is needed.
        assertTrue(logged("BleGattService", "refreshDeviceCache result: true"));
    }
}
