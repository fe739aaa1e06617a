package com.fendator.capacitor.plugin.Utils

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorUtils")
class FendatorUtils : Plugin() {

    companion object {
        /** Status bar height in dp, set once the main window is laid out. */
        var statusBarHeight: Int? = null
        /**
         * Null until the first layout, like statusBarHeight.
         */
        var screenDensity: Float? = null
    }
}
