/*
 * Receives one location fix or an error message from the location lookups.
 */
package kz.lorvetix.meters;

import android.location.Location;

public interface LocationResultCallback {
    void success(Location location);

    void error(String message);
}
