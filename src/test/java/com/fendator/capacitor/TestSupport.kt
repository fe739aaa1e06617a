package com.fendator.capacitor

import android.os.Looper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the launcher activity that the manifest names, as Android does. */
fun launchMainActivity(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // Fails with a null pointer when the manifest names no launcher activity.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup runs create, start and resume; idling then runs what those steps posted.
    return Robolectric.buildActivity(activityClass, intent).setup().also { idleMainLooper() }
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

@Suppress("UNCHECKED_CAST")
fun Bridge.pluginNames(): Set<String> =
    (Bridge::class.java.getDeclaredField("plugins").apply { isAccessible = true }.get(this) as Map<String, *>).keys

/** Stands where the web layer is: what the plugins answer to their calls comes back here. */
class WebLayer(private val bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
    /** Each answer as the web layer gets it: `{"success": …, "data" or "error": …}`. */
    val answers = mutableListOf<Pair<String, JSObject>>()

    override fun sendResponseMessage(call: PluginCall, successResult: PluginResult?, errorResult: PluginResult?) {
        // success is true exactly when there is no error result.
        val answer = JSObject().put("success", errorResult == null)
            .put(if (errorResult == null) "data" else "error", JSObject((errorResult ?: successResult ?: PluginResult()).toString()))
        synchronized(answers) { answers += call.methodName to answer }
    }

    /** Calls a plugin method through the bridge and waits until the plugin answers it. */
    fun call(pluginId: String, methodName: String, options: JSObject = JSObject()): JSObject {
        // Answers given before this call are skipped, so an earlier answer is not taken for this
        // one.
        val before = synchronized(answers) { answers.size }
        // The callback id comes from the count, so each call gets its own id.
        bridge.callPluginMethod(pluginId, methodName, PluginCall(this, pluginId, "cb$before", methodName, options))
        return waitFor { synchronized(answers) { answers.drop(before).firstOrNull()?.second } }
    }

    /** Adds a web listener for the plugin's event; what it hears comes back in answers. */
    fun listen(pluginId: String, eventName: String) = bridge.getPlugin(pluginId).instance
        .addListener(PluginCall(this, pluginId, "listener", "addListener", JSObject().put("eventName", eventName)))

    /**
     * Only the latest event heard by a listener is returned.
     */
    fun heard(): JSObject? = synchronized(answers) { answers.lastOrNull { it.first == "addListener" }?.second?.getJSObject("data") }
}

/** Idles the main looper until the condition gives a value, for at most ten seconds. */
fun <T> waitFor(condition: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idleMainLooper()
        // The condition is checked on this thread, after each idle of the main looper.
        condition()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
