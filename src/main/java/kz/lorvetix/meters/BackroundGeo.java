/*
 * Gets the device location from the Google Play Services fused client, falling back on cached
 * fixes from the system LocationManager. geCurrentLocation is the one-shot path: it checks
 * permissions and location services, answers from a cached fix no older than 10 s, and otherwise
 * asks the fused client once. requestLocationUpdates instead registers a repeating callback, which
 * clearLocationUpdates removes. Both paths report through LocationResultCallback.
 */
package kz.lorvetix.meters;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.List;

public class BackroundGeo {
    private static final String TAG = "BackgroundGEO";
    private final Context context;
    /**
     * Set only by requestLocationUpdates and kept so that clearLocationUpdates can remove the
     * callback; the one-shot path uses its own local client.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    public BackroundGeo(Context context) {
        this.context = context;
    }

    public Boolean isLocationServicesEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public void requestLocationUpdates(boolean enableHighAccuracy, int requestedMaximumAge, boolean timeout, final LocationResultCallback resultCallback) {

        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (errorCode != ConnectionResult.SUCCESS) {
            resultCallback.error("Google Play Services not available");
            return;
        }

        // Removes any earlier callback first, so each instance has at most one registered.
        clearLocationUpdates();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (isLocationServicesEnabled()) {
            boolean isNetworkAvailable = false;
            // If the check fails, the network provider is treated as unavailable, which drops the
            // request to low-power priority.
            try {
                isNetworkAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignore) {
            }

            // High accuracy wins when asked for. Otherwise priority is balanced if the network
            // provider is on, and low power if it is off.
            int priority = enableHighAccuracy ? Priority.PRIORITY_HIGH_ACCURACY : (isNetworkAvailable ? Priority.PRIORITY_BALANCED_POWER_ACCURACY : Priority.PRIORITY_LOW_POWER);
            // Updates are asked for every 10000 ms but never closer than 5000 ms apart.
            // requestedMaximumAge, in milliseconds, caps how long updates may be batched.
            LocationRequest locationRequest = new LocationRequest.Builder(10000)
                    .setMaxUpdateDelayMillis(requestedMaximumAge)
                    .setMinUpdateIntervalMillis(5000)
                    .setPriority(priority)
                    .build();

            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location location = locationResult.getLastLocation();
                    if (location == null) {
                        resultCallback.error("location unavailable");
                        return;
                    }
                    resultCallback.success(location);
                }
            };

            // Both permissions are required; if either is missing, nothing is requested and the
            // callback receives nothing.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        } else {
            resultCallback.error("location disabled");
        }
    }

    public void clearLocationUpdates() {
        if (locationCallback != null) {
            // fusedLocationClient is always set whenever locationCallback is, because
            // requestLocationUpdates assigns the client before the callback.
            fusedLocationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }
    }

    /**
     * maximumAge is in milliseconds and compared in nanoseconds, e.g. 10000 becomes 10,000,000,000
     * ns of allowed age.
     */
    public Location getLastLocation(int maximumAge) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is asked, including disabled ones, and any provider with no cached fix is
        // skipped.
        List<String> providers = locationManager.getAllProviders();
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // Age is measured on the elapsed-realtime clock, so changes to the wall clock do not
            // affect it.
            if (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos() > maximumAge * 1000000L) {
                continue;
            }
            // Among the fresh fixes it keeps the one with the largest elapsed-realtime stamp,
            // which is the newest of them.
            if (bestLocation == null || bestLocation.getElapsedRealtimeNanos() < l.getElapsedRealtimeNanos()) {
                bestLocation = l;
            }
        }

        return bestLocation;
    }

    /**
     * May call resultCallback more than once: when Play Services is missing it reports an error,
     * then still answers from the location-services check or a fresh cached fix, but makes no
     * fused request.
     */
    public void geCurrentLocation(boolean enableHighAccuracy, final LocationResultCallback resultCallback) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            resultCallback.error("Location permissions not granted");
            return;
        }

        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // There is no return here, so the location-services check and the cached-fix lookup still
        // run.
        if (errorCode != ConnectionResult.SUCCESS) {
            resultCallback.error("Google Play Services not available");
        }

        if (!isLocationServicesEnabled()) {
            resultCallback.error("Location services not enabled");
            return;
        }

        // Only a cached fix younger than 10 s is used; anything older falls through to a fresh
        // request.
        Location loc = getLastLocation(10000);
        if (loc != null) {
            resultCallback.success(loc);
            return;
        }

        // Without Play Services the fused client cannot be used, so the lookup ends after the
        // error already reported.
        if (errorCode != ConnectionResult.SUCCESS) {
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkAvailable = false;
        try {
            isNetworkAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignore) {
        }

        int priority = enableHighAccuracy ? Priority.PRIORITY_HIGH_ACCURACY : (isNetworkAvailable ? Priority.PRIORITY_BALANCED_POWER_ACCURACY : Priority.PRIORITY_LOW_POWER);

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // A failure reports its exception message. A success carrying a null location is reported
        // as an error as well.
        fusedLocationClient.getCurrentLocation(priority, null).addOnFailureListener(e -> {
            resultCallback.error(e.getMessage());
        }).addOnSuccessListener(location -> {
            if (location == null) {
                resultCallback.error("getCurrentLocation = Null");
                return;
            }
            resultCallback.success(location);
        });
    }

}
