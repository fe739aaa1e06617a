/*
 * Plugin that keeps its last loaded instance statically and offers two static calls that send
 * gallery view-switch events, with empty data, to web listeners; before load runs, both do
 * nothing.
 */
package com.fendator.capacitor.plugin.Tracking

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorTracking")
class FendatorTracking : Plugin() {

    override fun load() {
        instance = this
    }

    private fun track(event: String) {
        notifyListeners(event, JSObject())
    }

    companion object {
        private var instance: FendatorTracking? = null

        fun gallerySwitchedToListView() {
            instance?.track("gallerySwitchedToListView")
        }

        fun gallerySwitchedToGridView() {
            instance?.track("gallerySwitchedToGridView")
        }
    }
}
