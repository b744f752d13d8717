/*
 * Drives BackgroundBleScan on Robolectric's Bluetooth shadows, feeding hand-built advertisements
 * straight into the scan callback that the shadow scanner recorded. The static helpers build raw
 * advertisement bytes, make numbered meter payloads and deliver one scan result per call; the
 * headless-task tests reuse them. One test checks filtering, the keep-latest rule, first-seen
 * order and the packet layout. The other checks that with the adapter off nothing starts, stopScan
 * is harmless and no meters come back.
 */
package kz.lorvetix.meters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackgroundBleScanTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** An advertisement: flags, then manufacturer data of the given company with the given data. */
    static byte[] advertisement(int companyId, byte[] data) {
        // Three flag bytes, then a manufacturer field of length, type and two id bytes ahead of
        // the data; 17 data bytes give 24 bytes in all.
        byte[] ad = new byte[3 + 4 + data.length];
        // Each length byte counts the type byte and what follows, so 2 covers the type and one
        // value byte.
        ad[0] = 2;
        ad[1] = 1;
        ad[2] = 6;
        // The length covers the type and the id (3) plus the data, for example 20 for 17 bytes.
        ad[3] = (byte) (3 + data.length);
        // 0xFF is the BLE advertising type for manufacturer-specific data.
        ad[4] = (byte) 0xFF;
        // The company id goes low byte first, as the advertising format stores it.
        ad[5] = (byte) companyId;
        ad[6] = (byte) (companyId >> 8);
        System.arraycopy(data, 0, ad, 7, data.length);
        return ad;
    }

    static byte[] meterData(int first) {
        byte[] data = new byte[17];
        for (int i = 0; i < data.length; i++) {
            // Consecutive values starting at first; meterData(1) is 1 to 17, so payloads with
            // different start values differ.
            data[i] = (byte) (first + i);
        }
        return data;
    }

    static void hear(BluetoothAdapter adapter, ScanCallback callback, String address, byte[] advertisement) {
        // Passes a record parsed the way the stack parses one, an RSSI of -60 and a timestamp of
        // 0.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), -60, 0));
    }

    @Test
    public void keepsTheLatestMeterPacketPerAddress() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BackgroundBleScan ble = new BackgroundBleScan();
        assertTrue(ble.initBLE(context));
        ble.findLowEnergyDevices();
        // The shadow keeps the callback handed to startScan, and taking it lets the test play the
        // Bluetooth stack's part.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // Records the wall clock in seconds on both sides of the hears, so the stored timestamp
        // can be checked without fixing the clock.
        long before = System.currentTimeMillis() / 1000;
        hear(adapter, callback, "00:11:22:33:44:01", advertisement(0xFFFF, meterData(50)));
        hear(adapter, callback, "00:11:22:33:44:02", advertisement(0xFFFF, meterData(101)));
        // Same address again: its payload becomes meterData(1), but it keeps its first position.
        hear(adapter, callback, "00:11:22:33:44:01", advertisement(0xFFFF, meterData(1)));
        // A different company id, so this result is dropped.
        hear(adapter, callback, "00:11:22:33:44:03", advertisement(0x004C, meterData(1)));
        // Sixteen data bytes, one short of the required length, so this result is dropped.
        hear(adapter, callback, "00:11:22:33:44:04", advertisement(0xFFFF, new byte[16]));
        long after = System.currentTimeMillis() / 1000;
        ble.stopScan();
        // stopScan must reach the scanner, which leaves the shadow holding no callbacks.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        JSArray meters = ble.readScanDevices("43.25", "76.95", "12.5", "1700000000");
        // Only the two addresses with valid packets are stored; 03 and 04 never entered the map.
        assertEquals(2, meters.length());
        JSONObject first = meters.getJSONObject(0);
        assertEquals("00:11:22:33:44:01", first.getString("meter_uid"));
        long heard = Long.parseLong(first.getString("timestamp"));
        assertTrue(heard >= before && heard <= after);
        assertEquals("43.25", first.getString("lat"));
        assertEquals("76.95", first.getString("lon"));
        assertEquals("12.5", first.getString("acc"));
        assertEquals("1700000000", first.getString("geotime"));
        assertTrue(first.getBoolean("isBackground"));

        // header, data, and CRC-32 (polynomial 0x04C11DB7, initial 0) of both, big-endian
        byte[] packet = Base64.decode(first.getString("package_data"), Base64.NO_WRAP);
        assertArrayEquals(new byte[] {20, -1, -1, -1}, Arrays.copyOfRange(packet, 0, 4));
        // The packet carries the latest payload heard for this address, not the first
        // meterData(50).
        assertArrayEquals(meterData(1), Arrays.copyOfRange(packet, 4, 21));
        assertArrayEquals(new byte[] {-106, -2, -120, -106}, Arrays.copyOfRange(packet, 21, 25));

        JSONObject second = meters.getJSONObject(1);
        assertEquals("00:11:22:33:44:02", second.getString("meter_uid"));
        packet = Base64.decode(second.getString("package_data"), Base64.NO_WRAP);
        // The second address keeps its only payload, meterData(101), so its checksum bytes differ
        // from the first meter's.
        assertArrayEquals(new byte[] {-32, -57, -36, 119}, Arrays.copyOfRange(packet, 21, 25));
    }

    @Test
    public void startsNoScanWithTheAdapterOff() {
        shadowOf(adapter).setEnabled(false);
        BackgroundBleScan ble = new BackgroundBleScan();
        // With the adapter off, initBLE returns false and the scanner stays null.
        assertFalse(ble.initBLE(context));
        // stopScan must not touch the null scanner, because scanning is still false.
        ble.stopScan();
        // No scan ran, so the map is empty and the array has no entries.
        assertEquals(0, ble.readScanDevices("0", "0", "0", "0").length());
    }
}
