/*
 * Starts the app as a plain Capacitor bridge activity with no added behavior.
 */
package kz.lorvetix.meters;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
