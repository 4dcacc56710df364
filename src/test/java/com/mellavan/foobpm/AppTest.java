/*
 * Robolectric tests of the app's start and close. Each test runs against the activity that the
 * Host rule sets up. They check the first screen's default texts and limits, the adapter being
 * switched on and the device library bound, and the path taken when the adapter refuses enable().
 * They also check that the adapter is off again after Host.stop() when it was off before start.
 * Private fields of the activity are read by name through ReflectionHelpers.
 */
package com.mellavan.foobpm;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the close. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit runs this rule's before and after steps around each test, and the Host calls below
     * depend on them.
     */
    @Rule
    public final ExternalResource app = Host.app();

    @Test
    public void startOpensTheScreenTurnsBluetoothOnAndBindsTheService() {
        // The device name shows the scan prompt until a device is picked; 135 and 160 are the
        // default low and high limits.
        assertEquals("点击此处扫描并连接设备", Host.text("txt_device_name"));
        assertEquals("135", Host.text("txt_set_low"));
        assertEquals("160", Host.text("txt_set_high"));
        assertEquals(View.GONE, Host.view("txt_heart_rate_txt").getVisibility());
        // Bluetooth is on after start, yet isBluetoothOpen is false. The flag therefore does not
        // mirror the current adapter state, and the close test below depends on that.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse((Boolean) ReflectionHelpers.getField(Host.activity, "isBluetoothOpen"));
        // A non-null mBleDevOpt shows that the library's service was bound and handed its
        // operation object back.
        assertNotNull(ReflectionHelpers.getField(Host.activity, "mBleDevOpt"));
    }

    /** A phone whose Bluetooth refuses to be turned on by the app, as Android 13 and later do. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingBluetooth extends ShadowBluetoothAdapter {
        /**
         * Counts the calls to enable(). The third call fails the test, so the app may ask at most
         * twice: asked becomes 1, then 2, then 3.
         */
        private int asked;

        /**
         * Under this shadow, BluetoothAdapter.enable() runs this body; returning false leaves the
         * adapter off.
         */
        @Implementation
        protected boolean enable() {
            assertTrue("enable() asked again after it was refused", ++asked < 3);
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingBluetooth.class)
    public void startGoesOnWhenBluetoothRefusesToTurnOn() {
        // The screen still comes up with its prompt although turning Bluetooth on failed.
        assertEquals("点击此处扫描并连接设备", Host.text("txt_device_name"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // the library is not started: no bind thread waits for a service that can't bind
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // The test passes if tapping the scan area with Bluetooth off throws nothing.
        Host.tap("rlayout_scan_device");
    }

    @Test
    public void closeTurnsBluetoothOffAgainWhenItWasOffAtStart() throws Exception {
        // Start had enabled the adapter; after stop it must be disabled again.
        Host.stop();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
