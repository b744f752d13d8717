/*
 * Runs the headless background-fetch task end to end. The web app configures the plugin through
 * AppHost, and the test finds the job the library scheduled and starts it as the OS would. It then
 * observes the task through the main looper, a local MetersServer receiving the post, and the
 * shared preferences. Pending PersistEventTask callbacks on the main looper mark where the task
 * waits, so the tests poll for them before feeding a scan result or advancing the clock. A third
 * test runs PersistEventTask alone on unreadable saved data.
 */
package kz.lorvetix.meters;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.Base64;

import com.transistorsoft.tsbackgroundfetch.BGTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;
import com.transistorsoft.tsbackgroundfetch.FetchJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import metersserver.MetersServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchHeadlessTaskTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The preference file holding the saved meters, the account name and the app id that the task
     * reads.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("belbevio_preferences", Context.MODE_PRIVATE);
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * runJob keeps the service and parameters so a test can later stop the same job or check that
     * it finished.
     */
    private FetchJobService service;
    private JobParameters params;

    @Before
    public void newLibraryInstance() {
        // The library keeps its instance, with the context of the test that made it, in a static field
        ReflectionHelpers.setStaticField(BackgroundFetch.class, "mInstance", null);
    }

    /** A fix from the provider, taken the given seconds ago. */
    static Location fix(String provider, double lat, double lon, int secondsAgo) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        // Both clocks are set back by the same amount so the fix reads as equally old on wall time
        // and on elapsed time; 2 seconds is 2000 ms and 2,000,000,000 ns.
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - secondsAgo * 1000000000L);
        return location;
    }

    /** Location permissions granted, location on, and a fresh last-known fix. */
    static Location locationOn(Application context) {
        shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        // Two seconds old counts as fresh; the geo test shows that fixes eleven seconds old are
        // passed over.
        Location location = fix(LocationManager.GPS_PROVIDER, 43.238, 76.889, 2);
        shadowOf(locationManager).simulateLocation(location);
        return location;
    }

    private static JSONObject savedMeter(String uid, byte[] data) throws Exception {
        // Saved meters use short keys. The assertions below show that k becomes meter_uid, t
        // becomes lat, and z holds the Base64 payload, which is packed like a scanned one.
        return new JSONObject().put("k", uid).put("d", "1700000100").put("t", "43.1").put("n", "76.1")
                .put("a", "20.0").put("g", "1700000000").put("z", Base64.encodeToString(data, Base64.NO_WRAP));
    }

    /** Runs the scheduled job of the task as the OS runs it; the library then calls onFetch. */
    private void runJob(String taskId) throws Exception {
        JobInfo job = null;
        // Goes through every pending job and keeps the one whose extras carry the task id,
        // skipping any other job.
        for (JobInfo pending : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (taskId.equals(pending.getExtras().getString("taskId"))) {
                job = pending;
            }
        }
        assertNotNull(job);
        // The library drops a job that starts within a second of being scheduled
        Thread.sleep(1100);
        // Builds the parameters a real start would carry, with the job's id and extras so the
        // library can match the job to its task.
        params = new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
                false, false, false, null, null, null);
        service = Robolectric.buildService(FetchJobService.class).create().get();
        // The service is kept so the test can later check getIsJobFinished on it.
        service.onStartJob(params);
    }

    /** How many 60 s steps of the headless task wait on the main looper. */
    private static int endTasksPosted() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int count = 0;
        synchronized (queue) {
            // Walks the queue's private linked list of messages while holding the queue's lock, so
            // the list cannot change during the walk.
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // Counts only Runnables whose class name contains PersistEventTask, so other
                // posted work is ignored.
                if (m.getCallback() != null && m.getCallback().getClass().getName().contains("PersistEventTask")) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void awaitEndTasksPosted(int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, then asserts the exact count, so an
        // extra post fails as well.
        for (int i = 0; i < 1000 && endTasksPosted() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, endTasksPosted());
    }

    @Test
    public void postsScannedAndSavedMetersOnceAndFinishesTheTask() throws Exception {
        // Sets up location on with a fresh fix, Bluetooth on, two saved meters, and the account
        // and app id that the post must carry.
        Location location = locationOn(context);
        shadowOf(adapter).setEnabled(true);
        prefs.edit().putString("SavedDevs", new JSONArray()
                        .put(savedMeter("AA:00:00:00:00:01", BackgroundBleScanTest.meterData(30)))
                        .put(savedMeter("AA:00:00:00:00:02", BackgroundBleScanTest.meterData(60))).toString())
                .putString("account_name", "user@example.com").putString("AppID", "app-instance-1").commit();
        TimeZone zone = TimeZone.getDefault();
        // Pins the default zone so the local_time check below can expect a fixed offset of five
        // hours; the finally block restores the old zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Almaty"));

        // A local server collects the task's posts and is closed by try-with-resources.
        try (MetersServer server = new MetersServer()) {
            AppHost app = new AppHost();
            // configure with enableHeadless true and stopOnTerminate false leads the library to
            // schedule the job that runJob finds under this task id.
            app.call("BackgroundFetch", "configure", new JSONObject().put("options", new JSONObject()
                    .put("minimumFetchInterval", 15).put("stopOnTerminate", false).put("enableHeadless", true)));
            runJob("capacitor-background-fetch");

            // Once the one PersistEventTask is waiting, the scan is running, so the shadow scanner
            // holds the callback taken next.
            awaitEndTasksPosted(1);
            BackgroundBleScanTest.hear(adapter, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next(),
                    "00:11:22:33:44:01", BackgroundBleScanTest.advertisement(0xFFFF, BackgroundBleScanTest.meterData(1)));
            // Advancing looper time by 60 seconds runs the waiting step; the checks below show it
            // posts the meters and finishes the job.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

            String posted = server.nextPost(10);
            long now = System.currentTimeMillis() / 1000;
            assertNotNull(posted);
            // A second nextPost that comes back empty shows the meters were posted only once.
            assertNull(server.nextPost(1));
            JSONObject body = new JSONObject(posted);
            assertEquals("1.1.1", body.getString("version"));
            assertEquals("4", body.getString("version_json"));
            assertEquals("user@example.com", body.getString("user"));
            assertEquals("Android", body.getJSONObject("device").getString("OS"));
            assertEquals(35, body.getJSONObject("device").getInt("SDK"));
            assertEquals("user@example.com", body.getJSONObject("device").getString("googleaccount"));
            assertEquals("app-instance-1", body.getJSONObject("analytics").getString("app_instance_id"));
            long currentTime = Long.parseLong(body.getString("current_time"));
            assertTrue(Math.abs(currentTime - now) <= 2);
            // local_time is current_time shifted by the pinned zone's five hours, within two
            // seconds.
            assertEquals(currentTime + 5 * 3600, Long.parseLong(body.getString("local_time")), 2);

            JSONArray meters = body.getJSONArray("meters");
            // One scanned meter plus the two saved ones, with the scanned one first and the saved
            // ones after it in saved order.
            assertEquals(3, meters.length());
            JSONObject scanned = meters.getJSONObject(0);
            assertEquals("00:11:22:33:44:01", scanned.getString("meter_uid"));
            // The scanned meter takes the last known fix, each value as a string: acc 5.0 is the
            // accuracy set in fix, and geotime is the fix time in seconds.
            assertEquals(Double.toString(location.getLatitude()), scanned.getString("lat"));
            assertEquals(Double.toString(location.getLongitude()), scanned.getString("lon"));
            assertEquals("5.0", scanned.getString("acc"));
            assertEquals(Long.toString(location.getTime() / 1000), scanned.getString("geotime"));
            JSONObject saved = meters.getJSONObject(2);
            // A saved meter keeps its own stored fix rather than the current one, so lat is the
            // saved 43.1.
            assertEquals("AA:00:00:00:00:02", saved.getString("meter_uid"));
            assertEquals("43.1", saved.getString("lat"));
            assertTrue(saved.getBoolean("isBackground"));
            byte[] packet = Base64.decode(saved.getString("package_data"), Base64.NO_WRAP);
            // Twenty-five bytes: four header bytes, the 17 data bytes and four checksum bytes, the
            // same layout as a scanned meter's.
            assertEquals(25, packet.length);
            assertArrayEquals(new byte[] {20, -1, -1, -1}, Arrays.copyOfRange(packet, 0, 4));
            assertArrayEquals(BackgroundBleScanTest.meterData(60), Arrays.copyOfRange(packet, 4, 21));
            assertArrayEquals(BackgroundFetchHeadlessTask.meterPacket(BackgroundBleScanTest.meterData(60)), packet);

            // After the post, the saved list is reset to an empty JSON array.
            assertEquals("[]", prefs.getString("SavedDevs", null));
            // The job is reported finished to the scheduler.
            assertTrue(shadowOf(service).getIsJobFinished());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void finishesATimedOutTaskAtOnceWithNoNewWork() throws Exception {
        // No Bluetooth or location setup, because this test only checks how a stop is handled.
        AppHost app = new AppHost();
        // scheduleTask with a 1000 ms delay schedules a one-off job under its own task id.
        app.call("BackgroundFetch", "scheduleTask", new JSONObject().put("options", new JSONObject()
                .put("taskId", "timeout-check").put("delay", 1000).put("stopOnTerminate", false).put("enableHeadless", true)));
        runJob("timeout-check");
        awaitEndTasksPosted(1);

        // The OS stops the job: the library hands the headless task the same task, timed out
        service.onStopJob(params);
        // Runs whatever the stop posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The library no longer holds a task under this id.
        assertNull(ReflectionHelpers.callStaticMethod(BGTask.class, "getTask", ClassParameter.from(String.class, "timeout-check")));
        // Gives any late work time to post. The count must still be the single step posted before
        // the stop, so the timed-out task added no new step.
        Thread.sleep(200);
        assertEquals(1, endTasksPosted());
    }

    @Test
    public void finishesEvenWhenTheEndOfTheTaskFails() {
        // Invalid JSON under SavedDevs, so reading the saved meters fails.
        prefs.edit().putString("SavedDevs", "not json").commit();
        AtomicBoolean finished = new AtomicBoolean();
        // Runs the step directly, not through the library; the second argument is what it calls
        // when done.
        new BackgroundFetchHeadlessTask.PersistEventTask(context, () -> finished.set(true)).run();
        // Sixty seconds of looper time cover the task's wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(finished.get());
        // The saved list is reset to an empty array even though it could not be read.
        assertEquals("[]", prefs.getString("SavedDevs", null));
    }
}
