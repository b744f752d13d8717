/*
 * Runs one background-fetch event: a BLE scan and a location request start on a pool thread, and
 * 60 seconds later, on the main looper, the results are gathered and POSTed as JSON. The location
 * callback and the end step share data only through the preferences file, so the end step reads
 * whatever fix was last saved, even one from an earlier run. Readings saved earlier under
 * SAVED_DEVICES are taken out, rebuilt into 25-byte packets with a CRC-32 trailer, and sent
 * alongside the fresh scan results. The fetch task is finished once the POST ends, or sooner if
 * the end step throws a checked exception.
 */
package kz.lorvetix.meters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.transistorsoft.tsbackgroundfetch.BGTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class BackgroundFetchHeadlessTask  {

    /**
     * Shared by every onFetch call; a cached pool makes threads on demand, so overlapping fetches
     * each get their own worker.
     */
    private static final ExecutorService sThreadPool = Executors.newCachedThreadPool();
    static final private String TAG = "BackgroundHeadlessTask";
    static final private String STORAGE_KEY = "belbevio_preferences";
    /**
     * Key of a JSON array string of saved readings; onEndTask reads it, clears it and sends its
     * entries.
     */
    static final private String SAVED_DEVICES = "SavedDevs";

    public void onFetch(Context context, BGTask task) throws JSONException, PackageManager.NameNotFoundException {

        // On this one SDK level with a matching manufacturer string, the method returns before any
        // scan, location request or upload starts.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.getDefault());
            if (manufacturer.equals("xiaomi")) {
                return;
            }
        }

        final BackgroundFetch fetcher = BackgroundFetch.getInstance(context);
        final String taskId = task.getTaskId();

        Log.d(TAG,"onFetch -- CUSTOM IMPLEMENTATION: " + taskId);

        // A timed-out task gets no work at all; it is finished at once so the scheduler gets its
        // answer.
        if (task.getTimedOut()) {
            Log.d(TAG, "onFetch -- TimeOut " + taskId);
            BackgroundFetch.getInstance(context).finish(taskId);
            return;
        }

        // The real work runs off the calling thread; finish(taskId) is deferred until onComplete,
        // when the upload of the 60 s step has ended.
        sThreadPool.execute(new PersistEventTask(context, new Callback() {
            @Override
            public void onComplete() {
                fetcher.finish(taskId);
            }
        }));
    }

    /**
     * Does the work for one fetch: run() starts the scan and the location request and schedules
     * onEndTask, and onEndTask reports through mCallback when the upload ends.
     */
    static class PersistEventTask implements Runnable {

        private final Context mContext;
        private final Callback mCallback;
        /**
         * The same instance must start the scan in run() and stop and read it in onEndTask, so it
         * is kept per task rather than made in each method.
         */
        private final BackgroundBleScan ble;

        PersistEventTask(Context context, Callback callback) {
            mContext = context;
            mCallback = callback;
            ble = new BackgroundBleScan();
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "onFetch -- BLE: init adapter");
                // A false result from initBLE skips the scan, and an exception is only logged;
                // either way the location step and the delayed upload still happen.
                if (ble.initBLE(mContext)) {
                    Log.d(TAG, "onFetch -- BLE: start scan");
                    ble.findLowEnergyDevices();
                }
            } catch (Exception e) {
                Log.d(TAG, "onFetch -- BleError: ");
                e.printStackTrace();
            }

            Log.d(TAG, "onFetch -- Geoposition: start");

            BackroundGeo geo = new BackroundGeo(mContext);

            SharedPreferences sPrefs = mContext.getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);

            // The result reaches onEndTask only through the preferences written below; no fix
            // arrives in the payload directly.
            geo.geCurrentLocation(true, new LocationResultCallback() {
                @Override
                public void success(Location location) {

                    String logLat="";
                    String logAcc="";
                    String logTime="";
                    String logLon="";

                    // With a null location nothing is written, so the earlier saved fix stays in
                    // place for onEndTask.
                    if (location != null) {
                        String acc = "";
                        // Without accuracy an empty string is saved, and it overwrites any earlier
                        // accuracy value.
                        if (location.hasAccuracy()) {
                            acc = Float.toString(location.getAccuracy());
                        }
                        String lat = Double.toString(location.getLatitude());
                        String lon = Double.toString(location.getLongitude());
                        // Integer division gives whole seconds, e.g. 1234567 ms becomes "1234".
                        String tim = Long.toString(location.getTime()/1000);

                        SharedPreferences.Editor spEditor = sPrefs.edit();
                        spEditor.putString("lastLatitude", lat);
                        spEditor.putString("lastLongitude", lon);
                        spEditor.putString("lastAcc", acc);
                        spEditor.putString("lastGeoTime", tim);
                        // apply() writes to disk in the background but updates the in-memory
                        // values at once, so a later read of the same preferences sees them.
                        spEditor.apply();

                        logLat = lat;
                        logLon = lon;
                        logAcc = acc;
                        logTime = tim;

                    }

                    String msGeo = "Lat="+logLat+" Lng="+logLon+" Acc="+logAcc+" Time="+logTime;
                    Log.d(TAG, "onFetch -- save CurrentGeoposition: " + msGeo);
                }

                @Override
                public void error(String message) {
                    Log.d(TAG, "onFetch -- GeoError: " + message);
                }
            });

            // Give the BLE scan and location request a minute before collecting results
            Handler handler = new Handler(Looper.getMainLooper());
            // The callback runs on the main looper 60 000 ms later. onComplete runs once the POST
            // has ended, or at once if onEndTask throws, so the task is always finished.
            handler.postDelayed(() -> {
                        try {
                            onEndTask();
                        } catch (JSONException | PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            mCallback.onComplete();
                        }
                    }, 60000);

        }


        private void onEndTask() throws JSONException, PackageManager.NameNotFoundException {

            // The scan is stopped before its results are read, so the device list cannot grow
            // during the read.
            ble.stopScan();

            JSArray meters;
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(STORAGE_KEY, Context.MODE_PRIVATE);

            // "0" is the value sent for each field when no fix has ever been saved.
            String latitude  = sharedPreferences.getString("lastLatitude","0");
            String longitude = sharedPreferences.getString("lastLongitude","0");
            String accuracy  = sharedPreferences.getString("lastAcc","0");
            String geoTime   = sharedPreferences.getString("lastGeoTime","0");

            Log.d(TAG, "onEndTask: read lastLatitude="+latitude+" lastLongitude="+longitude+" lastAcc="+accuracy+" lastGeoTime="+geoTime);
            // The returned array becomes the payload's meters field; the saved readings below are
            // appended to it.
            meters = ble.readScanDevices(latitude,longitude,accuracy,geoTime);

            String strArray = sharedPreferences.getString(SAVED_DEVICES,"[]");
            SharedPreferences.Editor spEditor = sharedPreferences.edit();
            // The stored list is reset before it is parsed. A malformed string is therefore
            // dropped rather than retried, and entries are not sent again by a later run.
            spEditor.putString(SAVED_DEVICES,"[]");
            spEditor.apply();

            JSArray sMeters = new JSArray(strArray);

            for (int i=0; i<sMeters.length() ; i++) {

                // Each entry's "z" field must be Base64 holding at least 17 bytes, which
                // meterPacket copies.
                byte[] data = Base64.decode(sMeters.getJSONObject(i).getString("z"), Base64.NO_WRAP);
                byte[] packet = meterPacket(data);

                // The entry's one-letter keys map to the payload field names. A missing key throws
                // JSONException, which ends the whole step, and the lambda in run() then calls
                // onComplete.
                JSObject obj = new JSObject()
                        .put("meter_uid", sMeters.getJSONObject(i).getString("k") )
                        .put("timestamp", sMeters.getJSONObject(i).getString("d") )
                        .put("lat", sMeters.getJSONObject(i).getString("t") )
                        .put("lon", sMeters.getJSONObject(i).getString("n") )
                        .put("acc", sMeters.getJSONObject(i).getString("a") )
                        .put("geotime", sMeters.getJSONObject(i).getString("g") )
                        .put("package_data", Base64.encodeToString(packet,Base64.NO_WRAP) )
                        .put("isBackground",true);

                meters.put(obj);

            }

            String account = sharedPreferences.getString("account_name","No_account_defined");
            String id  = sharedPreferences.getString("AppID","");

            Log.d(TAG, "onEndTask: read account="+account+" AppID="+id);

            // The events array is always empty here; only the instance id read from the
            // preferences goes with it.
            JSObject analytics = new JSObject().put("app_instance_id", id)
                    .put("events", new JSArray());

            String name = Settings.Global.getString(mContext.getContentResolver(), "device_name");

            JSObject device = new JSObject().put("OS", "Android")
                    .put("SDK",Build.VERSION.SDK_INT)
                    .put("Manufacturer",Build.MANUFACTURER)
                    .put("Build", Build.DEVICE)
                    .put("googleaccount",account)
                    .put("More",name);

            // NameNotFoundException from this lookup is caught by the delayed lambda, which then
            // finishes the task without sending.
            String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0) .versionName;
            // Unix seconds, rounded to the nearest second.
            double seconds = (double) System.currentTimeMillis() / 1000;
            // Math.round rounds halves up, e.g. 1500 ms gives 1.5 and then "2".
            String current_time= Long.toString(Math.round(seconds));

            Calendar cal = Calendar.getInstance();
            // local_time is UTC plus the zone and DST offset, e.g. UTC+5 adds 18000 s.
            int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            seconds = ( cal.getTimeInMillis() + offset) / (double)1000;
            String local_time = Long.toString(Math.round(seconds));

            JSObject obj = new JSObject()
                    .put("version",version)
                    .put("version_json","4")
                    .put("user",account)
                    .put("current_time",current_time)
                    .put("local_time",local_time)
                    .put("device",device)
                    .put("meters", meters)
                    .put("analytics", analytics);

            Log.d(TAG, "onEndTask: HttpSend: start " + obj);

            BackgroundHttpSend httpSend = new BackgroundHttpSend("https://meters-server.example/n",obj);

            // Returns at once; onComplete, and so finish(taskId), runs later on the HTTP thread
            // after the POST has ended.
            httpSend.sendPost(mCallback::onComplete);
        }

    }




    // The packet is 25 bytes: a 4-byte header (AD length 20, type 0xFF, company 0xFFFF), 17 data
    // bytes, then a 4-byte CRC filled in by crcIt.
    static byte[] meterPacket(byte[] data) {
        byte[] packet = new byte[25];
        packet[0]= 20;
        packet[1]= -1;
        packet[2]= -1;
        packet[3]= -1;
        // Only data[0..16] is copied. Any bytes past 17 are ignored, and fewer than 17 make
        // arraycopy throw.
        System.arraycopy(data, 0, packet, 4, 17);
        crcIt(packet);
        return packet;
    }

    // CRC-32 (MSB first, polynomial 0x04C11DB7) over all but the last 4 bytes,
    // stored big-endian into those last 4 bytes
    private static void crcIt(byte[] bytes) {

        // Starts at zero and ends with no final XOR and no bit reflection, so the value equals the
        // plain MSB-first register.
        int crc = 0x00000000;
        int polynom = 0x04c11db7;
        // Stops four bytes short so the trailer being written never feeds its own CRC.
        int len = bytes.length - 4 ;

        for (int i = 0; i < len; i++)
        {
            // The byte is sign-extended to int, but the shift by 24 drops the extra bits:
            // (byte)0xFF gives 0xFF000000, the same as (b & 0xFF) << 24.
            crc ^= (bytes[i] << 24);
            for (int j = 0; j < 8; j++)
            {
                // Tests the top bit before shifting, because the shift pushes it out of the int; a
                // set bit means the polynomial is XORed in.
                if ((crc & 0x80000000)!=0)
                {
                    crc = (crc << 1) ^ polynom;
                }
                else
                {
                    crc <<=1;
                }
            }
        }

        int sz=bytes.length;

        bytes[sz-1]= (byte)(crc&0x000000FF);
        bytes[sz-2]= (byte)((crc >>> 8)&0x000000FF);
        bytes[sz-3]= (byte)((crc >>> 16)&0x000000FF);
        bytes[sz-4]= (byte)((crc >>> 24)&0x000000FF);
    }

    /**
     * Lets the worker signal that the fetch's work has ended, so onFetch can finish the task.
     */
    interface Callback {
        void onComplete();
    }

}
