package ru.belbevio.plugin.mobilehelper

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

class AdvertisingCallback(private val advertisingStarted: boolHolder) : AdvertiseCallback() {

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        Log.i("AdvertisingCallback", "onStartSuccess() ")
        // Set only on success, in the holder shared with the plugin; a failed start leaves it as it was.
        advertisingStarted.isStart = true
    }

    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        Log.i("AdvertisingCallback", "onStartFailure() error: $errorCode")
    }
}
