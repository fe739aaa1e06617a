package com.fendator.capacitor.plugin.NativeModal

import android.app.Activity
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorNativeModal")
class FendatorNativeModal : Plugin() {

    companion object {
        /** The activity that presents the modal, kept from the last onResume. */
        var presentingActivity: Activity? = null
            private set

        /**
         * Replaces the previous activity, which is then held until the next call.
         */
        fun setBridgeContext(activity: Activity) {
            presentingActivity = activity
        }
    }
}
