/*
 * Checks BackroundGeo's answers under Robolectric, where Play services are absent, by recording
 * each success and error call in order. Permissions, location settings and fixes come from the
 * shadow LocationManager through the helpers of BackgroundFetchHeadlessTaskTest.
 */
package kz.lorvetix.meters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackroundGeoTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = context.getSystemService(LocationManager.class);

    /** Every answer, in order: a Location for success, a message for an error. */
    private static final class Answers implements LocationResultCallback {
        /**
         * A mixed list lets one equality check cover both kinds of answer and their order.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void success(Location location) {
            got.add(location);
        }

        @Override
        public void error(String message) {
            got.add(message);
        }
    }

    @Test
    public void reportsOnlyMissingPermissions() {
        Answers answers = new Answers();
        // With no permissions granted, there is exactly one error and no fix.
        new BackroundGeo(context).geCurrentLocation(true, answers);
        assertEquals(List.of("Location permissions not granted"), answers.got);
    }

    @Test
    public void givesTheNewestFreshFixAndNoStaleOne() throws InterruptedException {
        BackgroundFetchHeadlessTaskTest.locationOn(context);
        // Enabling the network provider lets its fix compete with the two-second-old GPS fix that
        // locationOn made.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location newer = BackgroundFetchHeadlessTaskTest.fix(LocationManager.NETWORK_PROVIDER, 43.3, 76.9, 1);
        // One second old, newer than the GPS fix, so it is the one given.
        shadowOf(locationManager).simulateLocation(newer);

        Answers answers = new Answers();
        new BackroundGeo(context).geCurrentLocation(true, answers);
        // Without Play services it says so, and goes on to the last known fixes
        assertEquals(List.of("Google Play Services not available", newer), answers.got);

        // Both providers now report fixes eleven seconds old, replacing the fresh ones.
        shadowOf(locationManager).simulateLocation(BackgroundFetchHeadlessTaskTest.fix(LocationManager.GPS_PROVIDER, 43.2, 76.8, 11));
        shadowOf(locationManager).simulateLocation(BackgroundFetchHeadlessTaskTest.fix(LocationManager.NETWORK_PROVIDER, 43.2, 76.8, 11));
        answers = new Answers();
        new BackroundGeo(context).geCurrentLocation(true, answers);
        // Stale fixes are passed over, and without Play services no fused request is made
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Google Play Services not available"), answers.got);
    }

    @Test
    public void continuousUpdatesNeedPlayServices() {
        BackgroundFetchHeadlessTaskTest.locationOn(context);
        Answers answers = new Answers();
        BackroundGeo geo = new BackroundGeo(context);
        // clearLocationUpdates right after must add no answer, so the list holds only the one
        // error.
        geo.requestLocationUpdates(true, 0, false, answers);
        geo.clearLocationUpdates();
        assertEquals(List.of("Google Play Services not available"), answers.got);
    }
}
