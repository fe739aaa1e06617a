package com.fendator.capacitor

import com.fendator.capacitor.plugin.Utils.FendatorUtils
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app under Robolectric and prints what came up; run by the README's start command. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        // Setup runs the whole lifecycle and idles the looper, so the status bar listener has
        // already run.
        val activity = launchMainActivity().get()
        println("Activity: ${activity.javaClass.name}")
        println("Plugins: ${activity.bridge.pluginNames().filter { it.startsWith("Fendator") }.sorted()}")
        println("WebView URL: ${activity.bridge.webView.url}")
        // Both values are null if no layout has happened.
        println("Status bar height: ${FendatorUtils.statusBarHeight} dp, density: ${FendatorUtils.screenDensity}")
    }
}
