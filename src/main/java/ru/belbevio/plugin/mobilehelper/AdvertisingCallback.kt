package ru.belbevio.plugin.mobilehelper

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

class AdvertisingCallback(advertisingStarted: boolHolder) : AdvertiseCallback() {

    private var advertisingStarted: Boolean = false

    init {
        // The holder's value is copied once at construction; later changes to this field stay
        // inside this callback and are not written back to the holder.
        this.advertisingStarted = advertisingStarted.isStart
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        Log.i("AdvertisingCallback", "onStartSuccess() ")
        // Set only on success, so a failed start leaves the value taken from the holder.
        advertisingStarted = true
    }

    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        Log.i("AdvertisingCallback", "onStartFailure() " + "error: $errorCode")
    }
}
