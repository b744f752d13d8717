/*
 * Capacitor plugin giving the web layer device helpers: checks for Google Play services and for a
 * vendor system skin, battery-optimisation and autostart settings screens, a read of stored
 * preferences, an account email picker and Bluetooth LE advertising. load() sets the context,
 * power manager and availability checker that later methods read. Settings screens open through
 * startActivityForResult, and the @ActivityCallback method named in each call settles the saved
 * call when the user returns. The BLE methods share the adapter, advertiser and callback fields.
 * Each start method stops any running advertisement and then rebuilds those fields before it
 * advertises again.
 */
package ru.belbevio.plugin.mobilehelper

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.common.AccountPicker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.util.Locale

import org.json.JSONException

@CapacitorPlugin(name = "MobileHelper")
class MobileHelperPlugin : Plugin() {

    // region Properties
    private var powerManager: PowerManager? = null
    /**
     * Set in load(), so every method that reads it depends on load() having run first.
     */
    private lateinit var context: Context

    // endregion

    // region Google api
    private var googleApiAvailability: GoogleApiAvailability? = null

    // endregion

    override fun load() {
        context = getContext()
        // onCheckPowerManager
        powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        // Google Play services availability checker
        googleApiAvailability = GoogleApiAvailability.getInstance()
    }

    // region Google api
    private fun isGooglePlayServicesAvailable(): Boolean {
        // If the checker is null, the status is null and fails the SUCCESS comparison, so the
        // result is false instead of an exception.
        val status = googleApiAvailability?.isGooglePlayServicesAvailable(this.activity)
        return status == ConnectionResult.SUCCESS
    }

    @PluginMethod
    fun checkGooglePlay(call: PluginCall) {
        // An exception from the availability check becomes a rejection carrying its message, so
        // the JS promise settles on both paths.
        try {
            val isOk = isGooglePlayServicesAvailable()
            val r = JSObject()
            r.put("isOk", isOk)
            call.resolve(r)
        } catch (e: Exception) {
            call.reject(e.localizedMessage)
        }
    }
    // endregion

    // region MIUI
    // check is support MiUI
    private fun isIntentResolved(intent: Intent?): Boolean {
        // An intent counts only if the package manager finds an activity for it under
        // MATCH_DEFAULT_ONLY; a null intent is false without any lookup.
        return intent != null &&
                context.packageManager.resolveActivity(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                ) != null
    }

    /**
     * True only when the manufacturer, lowercased in the default locale, matches and at least one
     * of four vendor autostart or power-settings entries resolves. The || chain stops at the first
     * hit, so a device that resolves the first action needs one lookup and one that resolves only
     * the last needs four.
     */
    private fun checkMIUI(): Boolean {
        val isXiaomi: Boolean = Build.MANUFACTURER
            .lowercase(Locale.getDefault()) == "xiaomi"
        return isXiaomi && (
                isIntentResolved(
                    Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT)
                ) ||
                        isIntentResolved(
                            Intent().setComponent(
                                ComponentName(
                                    "com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                                )
                            )
                        ) ||
                        isIntentResolved(
                            Intent(
                                "miui.intent.action.POWER_HIDE_MODE_APP_LIST"
                            ).addCategory(Intent.CATEGORY_DEFAULT)
                        ) ||
                        isIntentResolved(
                            Intent().setComponent(
                                ComponentName(
                                    "com.miui.securitycenter",
                                    "com.miui.powercenter.PowerSettings"
                                )
                            )
                        )
                )
    }

    // get old preferences
    @PluginMethod
    fun checkOldPreferences(call: PluginCall) {
        // Reads a private preferences file by its fixed name; missing keys give null for the
        // account and false for the policy flag, so an absent file still resolves.
        val prefs: SharedPreferences = context.getSharedPreferences(
            "ru.belbevio.homecounters_preferences",
            Context.MODE_PRIVATE
        )
        val account = prefs.getString("account_name", null)
        val policy = prefs.getBoolean("privacy_police", false)
        val r = JSObject()
        r.put("account_name", account)
        r.put("privacy_police", policy)
        call.resolve(r)
    }

    // if is MiUI ? 
    @PluginMethod
    fun isMIUI(call: PluginCall) {
        val r = JSObject()
        r.put("isMIUI", this.checkMIUI())
        call.resolve(r)
    }
    // endregion

    // region Battery optimisation
    // check w no battery optimization
    @PluginMethod
    fun checkBatteryOptimizationDenied(call: PluginCall) {
        // True means the app is already exempt from battery optimisation; a null power manager
        // also gives true, so the caller treats it as exempt.
        val isDenied = this.powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        val r = JSObject()
        r.put("isDenied", isDenied)
        call.resolve(r)
    }

    // this for all app
    @PluginMethod
    fun requestBatteryOptimizationsAll(call: PluginCall) {
        // The package: URI names this app, so the system dialog asks about this package only.
        val packageUri = Uri.parse("package:" + context.packageName)
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
        // This string must match the name of the @ActivityCallback method below exactly, because
        // Capacitor finds the callback by that name.
        startActivityForResult(call, intent, "requestBatteryOptimizationsAllCallback")
    }

    @ActivityCallback
    private fun requestBatteryOptimizationsAllCallback(call: PluginCall?, result: ActivityResult) {
        // Resolves with no data whatever the dialog result, so JS learns only that the screen
        // closed, not whether the exemption was granted; a null saved call ends without reply.
        if (call == null) return
        call.resolve(null)
    }
    // endregion

    // region Battery optimisation + MiUI
    // clear for MiUI
    @PluginMethod
    fun requestBatteryOptimisationMiUI(call: PluginCall) { // HiddenAppsConfigActivity
        val intent = Intent()
        // Explicit component, so it opens only where that vendor package is installed; this app's
        // package goes in the package_name extra.
        intent.component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
        intent.putExtra("package_name", this.getContext().packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(call, intent, "requestBatteryOptimisationMiUICallback")
    }

    @ActivityCallback
    private fun requestBatteryOptimisationMiUICallback(call: PluginCall?, result: ActivityResult) {
        // Same as the other settings callbacks: resolves empty for any result code.
        if (call == null) return
        call.resolve(null)
    }
    // endregion

    // region Battery optimisation + no battery optimization + MiUI autoloading
    // up clear for MiUI autostart
    @PluginMethod
    fun requestBatteryMiUIAutoStart(call: PluginCall) {
        // This is the component checkMIUI probes second. checkMIUI can return true when only
        // another candidate resolves, so this screen may be absent even then.
        val intent = Intent()
        intent.component = ComponentName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(call, intent, "requestBatteryMiUIAutoStartCallback")
    }

    @ActivityCallback
    private fun requestBatteryMiUIAutoStartCallback(call: PluginCall?, result: ActivityResult) {
        // Resolves empty for any result code; JS cannot tell from it whether autostart was
        // changed.
        if (call == null) return
        call.resolve(null)
    }
    // endregion

    // region Google permissions
    @PluginMethod
    fun shouldShowRequestPermissionRationale(call: PluginCall) {
        // With no permission argument, the call resolves with an empty object instead of
        // rejecting, so callers must treat a missing shouldShowRequest key as unknown.
        val permission = call.getString("permission")
        val r = JSObject()
        if (permission != null) {
            val shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                this.getActivity(), permission
            )
            r.put("shouldShowRequest", shouldShowRequest)
        }
        call.resolve(r)
    }
    // endregion

    // region SDK version
    @PluginMethod
    fun getSDKVersion(call: PluginCall) {
        val r = JSObject()
        // SDK_INT is the device API level, for example 33 on Android 13.
        r.put("SDK_INT", Build.VERSION.SDK_INT)
        call.resolve(r)
    }
    // endregion

    // region Email
    @PluginMethod
    fun getEmail(call: PluginCall) {
        // The picker lists only com.google accounts; the chosen account name comes back in the
        // authAccount extra, which the callback reads.
        val intent = AccountPicker.newChooseAccountIntent(
            AccountPicker.AccountChooserOptions.Builder()
                .setAllowableAccountsTypes(listOf("com.google"))
                .build()
        )
        startActivityForResult(call, intent, "getAccountEmailCallback")
    }


    @ActivityCallback
    private fun getAccountEmailCallback(call: PluginCall?, result: ActivityResult) {
        if (call == null) return

        // Any result other than RESULT_OK, such as the user backing out, rejects with a fixed
        // message.
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data ?: return
            val email = data.getStringExtra("authAccount") ?: return
            val r = JSObject()
            r.put("email", email)
            call.resolve(r)
        } else {
            call.reject("Email canceled")
        }

    }

    // endregion

    // region Ble
    // For Ble
    private lateinit var advertisingCallback: AdvertisingCallback
    /**
     * Passed by reference to every AdvertisingCallback built here, so isStart becomes true once
     * any start succeeds; nothing in this class sets it back to false.
     */
    var advertisingStarted: boolHolder = boolHolder(false)
    /**
     * Kept between calls. The start methods clear and fetch these again, while stopSendBlePacket
     * only reads the advertiser.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothAdvertiser: BluetoothLeAdvertiser? = null

    @PluginMethod
    fun advertiseInit(call: PluginCall) {
        // The feature flag is checked before the Bluetooth service is touched, so a device without
        // LE rejects early.
        if (!this.getActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Device doesn't support Bluetooth LE
            call.reject("BLE is not supported.")
            return
        }
        // Bluetooth can be controlled via the BluetoothAdapter. LocalBluetoothAdapter.
        val bluetoothManager = this.getActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.bluetoothAdapter = bluetoothManager.adapter
        if (this.bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            call.reject("BLE is not available.")
            return
        }
        // bluetoothLeAdvertiser can be null when Bluetooth is off or advertising is unsupported;
        // the start methods check for null before using it.
        this.bluetoothAdvertiser = this.bluetoothAdapter!!.bluetoothLeAdvertiser
        // A fresh callback object is made here; the start methods stop the old advertisement with
        // the old callback before they replace this field.
        this.advertisingCallback = AdvertisingCallback(this.advertisingStarted)
        call.resolve()
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun startSendBlePacket(call: PluginCall) {
        if (!this.getActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Device doesn't support Bluetooth LE
            call.reject("startSendBlePacket 1 = BLE is not supported.")
            return
        }
        try {
            Log.i("AdvertisePlugin", "startSendBlePacket 1 = stopSendBlePacket (+kill advertiser) ")
            // Android matches a running advertisement by its callback instance, so this stop has
            // to use the callback from the previous start, before the field is replaced below.
            if (this.bluetoothAdvertiser != null) {
                this.bluetoothAdvertiser!!.stopAdvertising(this.advertisingCallback)
            }
            // Both fields are cleared so the rebuild below uses the adapter the system reports
            // now.
            this.bluetoothAdvertiser = null
            this.bluetoothAdapter = null
        } catch (e: IllegalStateException) {
            Log.i("AdvertisePlugin", "startSendBlePacket 1 = Error in requestBLEScan: " + e.localizedMessage, e)
            call.reject(e.localizedMessage)
            return
        }

        // Bluetooth can be controlled via the BluetoothAdapter. LocalBluetoothAdapter.
        val bluetoothManager = this.getActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.bluetoothAdapter = bluetoothManager.adapter
        if (this.bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            call.reject("startSendBlePacket 1 = BLE is not available.")
            return
        }
        this.bluetoothAdvertiser = this.bluetoothAdapter!!.bluetoothLeAdvertiser
        this.advertisingCallback = AdvertisingCallback(this.advertisingStarted)

        // An absent sendData falls back to an empty object, which gives an empty byte array.
        val sendData = call.getObject("sendData", JSObject())
        val sendDataLen = sendData?.length()
        var sendDataBytes: ByteArray? = null
        // Example: {"0":1,"1":300} gives the bytes 0x01 and 0x2C, because "and 0xff" keeps the low
        // eight bits of 300. A missing index key makes getInt throw JSONException, which the
        // method declares.
        if (sendDataLen != null) {
            // keys "0".."n-1" hold the byte values
            sendDataBytes = ByteArray(sendDataLen) { index -> (sendData.getInt(index.toString()) and 0xff).toByte() }
        }

        Log.i("AdvertisePlugin", "startSendBlePacket 2 = sendData =  " + sendData)
        // Non-connectable, with the highest power preset and the most frequent interval preset.
        val settings = AdvertiseSettings.Builder()
            // Disable the connectable flag for advertising
            .setConnectable(false)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            // No time limit for advertising
            .setTimeout(0)
            .build()

        // Packet size limits the payload; an array that is too large shows up later as
        // onStartFailure in AdvertisingCallback, not as an exception here.
        val data = AdvertiseData.Builder()
            // Manufacturer ID goes here: (0xFFFF == 65535)
            .addManufacturerData(0xFFFF, sendDataBytes)
            .build()

        // isOk is resolved as soon as the request is issued; the real outcome arrives later
        // through the callback and advertisingStarted.
        if (this.bluetoothAdvertiser != null) {
            this.bluetoothAdvertiser!!.startAdvertising(settings, data, this.advertisingCallback)
        }
        val r = JSObject()
        r.put("isOk", true)
        call.resolve(r)
    }

    @PluginMethod
    fun startSendBleName(call: PluginCall) {
        if (!this.getActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Device doesn't support Bluetooth LE
            call.reject("startSendBleName 1 = BLE is not supported.")
            return
        }
        try {
            Log.i("AdvertisePlugin", "startSendBleName 1 = startSendBleName (+kill advertiser) ")
            if (this.bluetoothAdvertiser != null) {
                this.bluetoothAdvertiser!!.stopAdvertising(this.advertisingCallback)
            }
            this.bluetoothAdvertiser = null
            this.bluetoothAdapter = null
        } catch (e: IllegalStateException) {
            Log.i("AdvertisePlugin", "startSendBleName 1 = Error in requestBLEScan: " + e.localizedMessage, e)
            call.reject(e.localizedMessage)
            return
        }

        // Bluetooth can be controlled via the BluetoothAdapter. LocalBluetoothAdapter.
        val bluetoothManager = this.getActivity().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        this.bluetoothAdapter = bluetoothManager.adapter
        if (this.bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            call.reject("startSendBleName 1 = BLE is not available.")
            return
        }
        this.bluetoothAdvertiser = this.bluetoothAdapter!!.bluetoothLeAdvertiser
        this.advertisingCallback = AdvertisingCallback(this.advertisingStarted)

        val sendDataString = call.getString("sendDataString")
        // Renaming the adapter changes the device name that every Bluetooth peer sees, not only
        // this advertisement; setIncludeDeviceName then puts that name in the packet.
        this.bluetoothAdapter!!.name = sendDataString
        Log.i("AdvertisePlugin", "startSendBleName 2 = sendDataString =  " + sendDataString)

        // Unlike the packet method, this uses the builder's default mode, power and timeout.
        val settings = AdvertiseSettings.Builder()
            .build()

        val data = AdvertiseData.Builder()
            // Broadcast your name by including it into the advertise data.
            .setIncludeDeviceName(true)
            .build()

        val response = AdvertiseData.Builder()
            // Broadcast your name by including it into the advertise data.
            .setIncludeDeviceName(true)
            .build()

        if (this.bluetoothAdvertiser != null) {
            this.bluetoothAdvertiser!!.startAdvertising(settings, data, this.advertisingCallback)
        }
        val r = JSObject()
        r.put("isOk", true)
        call.resolve(r)
    }

    @PluginMethod
    fun stopSendBlePacket(call: PluginCall) {
        Log.i("AdvertisePlugin", "--- stopSendBlePacket ")
        // When no advertiser exists yet, this only resolves; the fields stay set, so a later start
        // stops again with the same callback.
        if (this.bluetoothAdvertiser != null) {
            this.bluetoothAdvertiser!!.stopAdvertising(this.advertisingCallback)
        }
        val r = JSObject()
        r.put("isOk", true)
        call.resolve(r)
    }

    // endregion

}
