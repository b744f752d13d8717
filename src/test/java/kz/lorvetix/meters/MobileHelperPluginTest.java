/*
 * Exercises MobileHelperPlugin as the web page would, with each call going through AppHost's
 * bridge message and answer. Calls that open a settings screen or chooser start it asynchronously,
 * so startedForResult polls for the started intent. The test answers that intent with
 * receiveResult, and only then can the call's answer be awaited. data asserts success and unwraps
 * the data object, while call returns the raw answer so that errors can be checked.
 */
package kz.lorvetix.meters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import ru.belbevio.plugin.mobilehelper.MobileHelperPlugin;

@RunWith(RobolectricTestRunner.class)
public class MobileHelperPluginTest {

    private AppHost app;

    @Before
    public void startApp() {
        app = new AppHost();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return app.call("MobileHelper", method, options);
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject answer = call(method, options);
        // The answer text is the failure message, so a failed call shows its error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** The screen a call started for its result, waiting for the plugin thread to start it. */
    private Intent startedForResult() throws InterruptedException {
        ShadowActivity activity = shadowOf(app.activity);
        // Up to 1000 rounds of 10 ms with the main looper idled each time, about ten seconds in
        // all.
        for (int i = 0; i < 1000 && activity.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Takes the intent off the shadow's list, so the next wait sees only later starts.
        return activity.getNextStartedActivityForResult().intent;
    }

    /** Starts the screen of the call and answers it as Android does; returns the call's answer. */
    private JSONObject answeredScreen(String method, int resultCode, Intent result, Intent expected) throws Exception {
        String callbackId = app.post("MobileHelper", method, new JSONObject());
        Intent started = startedForResult();
        // filterEquals compares action, data, type, package, component and categories but not
        // extras, so the one extra is checked separately next.
        assertTrue(started.toString(), started.filterEquals(expected));
        assertEquals(expected.getStringExtra("package_name"), started.getStringExtra("package_name"));
        // Delivers the result to the activity as Android would; the plugin answers the pending
        // call from it.
        shadowOf(app.activity).receiveResult(started, resultCode, result);
        return app.answer(callbackId);
    }

    @Test
    public void answersDeviceChecks() throws Exception {
        // Robolectric provides no Play services, so the check reports not ok.
        assertFalse(data("checkGooglePlay", new JSONObject()).getBoolean("isOk"));

        // A different preference file from the current one; checkOldPreferences reads these older
        // values back.
        app.activity.getSharedPreferences("ru.belbevio.homecounters_preferences", Context.MODE_PRIVATE).edit()
                .putString("account_name", "old@example.com").putBoolean("privacy_police", true).commit();
        JSONObject old = data("checkOldPreferences", new JSONObject());
        assertEquals("old@example.com", old.getString("account_name"));
        assertTrue(old.getBoolean("privacy_police"));

        PowerManager powerManager = app.activity.getSystemService(PowerManager.class);
        // False while the package is not exempt, and true once the power manager reports that it
        // ignores optimizations.
        assertFalse(data("checkBatteryOptimizationDenied", new JSONObject()).getBoolean("isDenied"));
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.activity.getPackageName(), true);
        assertTrue(data("checkBatteryOptimizationDenied", new JSONObject()).getBoolean("isDenied"));

        String permission = "android.permission.ACCESS_FINE_LOCATION";
        shadowOf(app.activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertTrue(data("shouldShowRequestPermissionRationale", new JSONObject().put("permission", permission))
                .getBoolean("shouldShowRequest"));
        // Without a permission option, the answer has no shouldShowRequest key at all.
        assertFalse(data("shouldShowRequestPermissionRationale", new JSONObject()).has("shouldShowRequest"));
    }

    @Test
    public void tellsMiuiByMakerAndVendorScreen() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        // The maker alone is not enough; isMIUI also needs the vendor power-settings activity to
        // exist.
        assertFalse(data("isMIUI", new JSONObject()).getBoolean("isMIUI"));
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"));
        assertTrue(data("isMIUI", new JSONObject()).getBoolean("isMIUI"));
        // With the activity still present, another maker gives false, so both conditions are
        // needed.
        ShadowBuild.setManufacturer("Google");
        assertFalse(data("isMIUI", new JSONObject()).getBoolean("isMIUI"));
    }

    @Test
    public void resolvesEachSettingsScreenWhenItsResultComesBack() throws Exception {
        String packageName = app.activity.getPackageName();
        // A cancelled result still resolves the call successfully.
        assertTrue(answeredScreen("requestBatteryOptimizationsAll", Activity.RESULT_CANCELED, null,
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName)))
                .getBoolean("success"));
        // This screen gets the package name as an extra, which is checked separately because
        // filterEquals ignores extras.
        assertTrue(answeredScreen("requestBatteryOptimisationMiUI", Activity.RESULT_OK, null,
                new Intent().setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                        .putExtra("package_name", packageName))
                .getBoolean("success"));
        assertTrue(answeredScreen("requestBatteryMiUIAutoStart", Activity.RESULT_OK, null,
                new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")))
                .getBoolean("success"));
    }

    @Test
    public void getsTheChosenAccountEmail() throws Exception {
        String callbackId = app.post("MobileHelper", "getEmail", new JSONObject());
        Intent chooser = startedForResult();
        // The chooser intent targets the Play services package.
        assertEquals("com.google.android.gms", chooser.getPackage());
        // The chosen account comes back in the authAccount extra.
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("authAccount", "me@example.com"));
        assertEquals("me@example.com", app.answer(callbackId).getJSONObject("data").getString("email"));

        callbackId = app.post("MobileHelper", "getEmail", new JSONObject());
        // Cancelling the chooser rejects the call with a message.
        shadowOf(app.activity).receiveResult(startedForResult(), Activity.RESULT_CANCELED, null);
        JSONObject canceled = app.answer(callbackId);
        assertFalse(canceled.getBoolean("success"));
        assertEquals("Email canceled", canceled.getJSONObject("error").getString("message"));
    }

    @Test
    public void advertisesMeterPacketsAndName() throws Exception {
        JSONObject unsupported = call("advertiseInit", new JSONObject());
        // Robolectric reports no BLE feature at first, so init fails until the feature is
        // declared.
        assertEquals("BLE is not supported.", unsupported.getJSONObject("error").getString("message"));

        shadowOf(app.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        assertTrue(call("advertiseInit", new JSONObject()).getBoolean("success"));

        assertTrue(data("startSendBlePacket", new JSONObject().put("sendData",
                new JSONObject().put("0", 20).put("1", 255).put("2", 7))).getBoolean("isOk"));
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        shadowOf(Looper.getMainLooper()).idle();
        // One advertising request is active once the main looper has run.
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        // Advertised as manufacturer data under the same company id 0xFFFF that the scanner
        // filters on.
        assertArrayEquals(new byte[] {20, -1, 7},
                shadowOf(advertiser).getLastAdvertisingData().getManufacturerSpecificData().get(0xFFFF));
        MobileHelperPlugin plugin = (MobileHelperPlugin) app.activity.getBridge().getPlugin("MobileHelper").getInstance();
        assertTrue(plugin.getAdvertisingStarted().isStart());

        // Setting a name renames the adapter and replaces the advertisement rather than adding
        // one: the count stays 1 and the new data includes the device name.
        assertTrue(data("startSendBleName", new JSONObject().put("sendDataString", "METER-42")).getBoolean("isOk"));
        assertEquals("METER-42", adapter.getName());
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        assertTrue(shadowOf(advertiser).getLastAdvertisingData().getIncludeDeviceName());

        assertTrue(data("stopSendBlePacket", new JSONObject()).getBoolean("isOk"));
        // Stopping leaves no advertising requests.
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
    }
}
