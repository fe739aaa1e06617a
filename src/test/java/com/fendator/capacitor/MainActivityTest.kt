package com.fendator.capacitor

import com.fendator.capacitor.app.AppWebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithAllPluginsAndTheAppChromeClient() {
        val bridge = launchMainActivity().get().bridge

        assertEquals(11, bridge.pluginNames().count { it.startsWith("Fendator") })
        assertTrue(bridge.webView.webChromeClient is AppWebChromeClient)
    }
}
