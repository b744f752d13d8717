/*
 * Collects meter advertisements during a BLE scan and turns them into the JSON records used for
 * saved meters. initBLE looks up the LE scanner and must return true before findLowEnergyDevices
 * starts the scan. The scan callback runs on the Bluetooth stack's side and files each 17-byte
 * manufacturer payload under the device address. readScanDevices later reads that map while
 * holding its lock. The volatile scanning flag is set on start and cleared on stop or on scan
 * failure, so stopScan never stops a scan that is not running.
 */
package kz.lorvetix.meters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Background BLE scan for meters. A meter advertises manufacturer-specific data under company id
 * 0xFFFF with 17 data bytes; the latest such packet is kept per device address.
 */
public class BackgroundBleScan {

    static final private String TAG = "BackgroundBleScan";
    /**
     * Only payloads filed under this company id count; both the scan filter and the callback use
     * it.
     */
    static final private int METER_COMPANY_ID = 0xFFFF;
    /**
     * Payloads of any other length are dropped, so every stored payload is exactly this size.
     */
    static final private int METER_DATA_LENGTH = 17;

    private BluetoothLeScanner scanner;
    /**
     * onScanFailed writes this from the callback side and the other methods from the caller's
     * thread, hence volatile.
     */
    private volatile boolean scanning = false;
    /**
     * Keyed by device address. A repeated address replaces the value but keeps its first insertion
     * position, so readScanDevices lists meters in the order they were first heard.
     */
    private final Map<String, Heard> devices = Collections.synchronizedMap(new LinkedHashMap<>());

    /** A meter's data bytes and when they were heard, in Unix seconds. */
    private static class Heard {
        final byte[] data;
        /**
         * Seconds, not milliseconds: currentTimeMillis divided by 1000 and truncated.
         */
        final long time;

        Heard(byte[] data, long time) {
            this.data = data;
            this.time = time;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // getManufacturerSpecificData returns the bytes after the two-byte company id, or null
            // when the record has no entry for that id.
            byte[] data = record == null ? null : record.getManufacturerSpecificData(METER_COMPANY_ID);
            // The filter accepts any payload under the company id, so the length is checked here;
            // a 16-byte payload, for example, is ignored.
            if (data == null || data.length != METER_DATA_LENGTH) {
                return;
            }
            String address = result.getDevice().getAddress();
            Log.d(TAG, "onScanResult: meter " + address);
            // A later packet from the same address overwrites the earlier one, so only the latest
            // is kept.
            devices.put(address, new Heard(data, System.currentTimeMillis() / 1000));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "onScanFailed: " + errorCode);
            // Clearing the flag means a later stopScan does not call into the scanner for a scan
            // that failed.
            scanning = false;
        }
    };

    /**
     * True when the adapter is on and has an LE scanner, so that a scan can start.
     */
    public boolean initBLE(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // When the adapter is off, false is returned before the scanner is taken, so scanner stays
        // null.
        if (adapter == null || !adapter.isEnabled()) {
            Log.d(TAG, "initBLE: no adapter or adapter off");
            return false;
        }
        scanner = adapter.getBluetoothLeScanner();
        // False when the adapter yields no LE scanner.
        return scanner != null;
    }

    /**
     * Precondition: initBLE returned true, because scanner is assigned only there.
     */
    public void findLowEnergyDevices() {
        // An empty data array with no mask matches any manufacturer data under the company id,
        // whatever its content.
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(METER_COMPANY_ID, new byte[0]).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        // Set after startScan returns; a failure arrives later through onScanFailed, which clears
        // the flag again.
        scanning = true;
    }

    public void stopScan() {
        // The guard makes this a no-op before any scan or after initBLE failed and left scanner
        // null.
        if (scanning) {
            scanner.stopScan(scanCallback);
            scanning = false;
        }
    }

    /**
     * One entry per meter heard, in the form of the saved meters, with the given fix.
     */
    public JSArray readScanDevices(String lat, String lon, String acc, String geoTime) {
        JSArray meters = new JSArray();
        // Iterating a synchronizedMap view requires holding the map's own lock; without it, a
        // callback put during the loop can throw ConcurrentModificationException.
        synchronized (devices) {
            for (Map.Entry<String, Heard> device : devices.entrySet()) {
                // The tests show the resulting packet is 25 bytes: a 4-byte header, the 17 data
                // bytes, then a 4-byte checksum.
                byte[] packet = BackgroundFetchHeadlessTask.meterPacket(device.getValue().data);
                // Every value except isBackground is a string. timestamp is when that packet was
                // heard; the four fix values come from the caller and are shared by every entry.
                JSObject obj = new JSObject()
                        .put("meter_uid", device.getKey())
                        .put("timestamp", Long.toString(device.getValue().time))
                        .put("lat", lat)
                        .put("lon", lon)
                        .put("acc", acc)
                        .put("geotime", geoTime)
                        .put("package_data", Base64.encodeToString(packet, Base64.NO_WRAP))
                        .put("isBackground", true);
                meters.put(obj);
            }
        }
        // Nothing removes entries from the map, so a later call returns the same meters again.
        return meters;
    }
}
