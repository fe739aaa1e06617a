/*
 * Plugin that keeps its last loaded instance in a static field, so activity code can forward new
 * intents to web listeners as a newIntent event carrying the intent's data string; before load
 * runs, forwarded intents are dropped.
 */
package com.fendator.capacitor.plugin.Parse

import android.content.Intent
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorParse")
class FendatorParse : Plugin() {

    override fun load() {
        instance = this
    }

    private fun notifyNewIntent(intent: Intent) {
        notifyListeners("newIntent", JSObject().put("data", intent.dataString))
    }

    companion object {
        private var instance: FendatorParse? = null

        fun actOnNewIntent(intent: Intent) {
            instance?.notifyNewIntent(intent)
        }
    }
}
