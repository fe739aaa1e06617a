/*
 * Robolectric tests that launch the manifest's launcher activity and check its wiring: the plugin
 * count and chrome client, status bar handling and inset padding, the fullscreen video flow, and
 * intents forwarded to the parse plugin's web listeners.
 */
package com.fendator.capacitor

import android.content.Intent
import android.graphics.Color
import android.graphics.Insets
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.plugin.NativeModal.FendatorNativeModal
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithAllPluginsAndTheAppChromeClient() {
        val bridge = launchMainActivity().get().bridge

        // Eleven plugins whose names start with Fendator must be registered; adding or removing
        // one changes this number.
        assertEquals(11, bridge.pluginNames().count { it.startsWith("Fendator") })
        assertTrue(bridge.webView.webChromeClient is AppWebChromeClient)
    }

    @Test
    fun statusBarListenerLaysOutUnderTheStatusBarAndRemovesItself() {
        val controller = launchMainActivity()
        val activity = controller.get()
        val decorView = activity.window.decorView

        assertEquals(activity.resources.displayMetrics.density, FendatorUtils.screenDensity)
        assertNotNull(FendatorUtils.statusBarHeight)
        // The status bar is expected to be black at 0x66 alpha, which is semi-transparent.
        assertEquals(Color.parseColor("#66000000"), activity.window.statusBarColor)
        val layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        assertEquals(layoutFlags, decorView.systemUiVisibility and layoutFlags)
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // Insets of 60 at the top and 40 at the bottom must give top padding 0 and bottom padding
        // 40, so only the bottom inset pads the content.
        content.dispatchApplyWindowInsets(
            WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 60, 0, 40)).build()
        )
        assertEquals(listOf(0, 40), listOf(content.paddingTop, content.paddingBottom))

        // Each start adds a listener that runs once: none is left behind.
        controller.pause().stop().restart().start().resume()
        // The first pass lets a listener added on the restart run; clearing the height and
        // dispatching again shows, by the height staying null, that the listener removed itself.
        decorView.viewTreeObserver.dispatchOnGlobalLayout()
        FendatorUtils.statusBarHeight = null
        decorView.viewTreeObserver.dispatchOnGlobalLayout()
        assertNull(FendatorUtils.statusBarHeight)
    }

    @Test
    fun fullscreenVideoCoversTheWindowUntilHidden() {
        val activity = launchMainActivity().get()
        val client = activity.bridge.webView.webChromeClient!!
        val decorView = activity.window.decorView as FrameLayout
        val flagsBefore = decorView.systemUiVisibility
        var hiddenCount = 0
        // Each shown view gets a callback that counts how often the web layer is told to hide it.
        val showVideo = { FrameLayout(activity).also { client.onShowCustomView(it) { hiddenCount++ } } }

        val video = showVideo()
        // The video is attached directly to the decor view, and the immersive flags stay set while
        // it is shown.
        assertSame(decorView, video.parent)
        val immersive = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        assertEquals(immersive, decorView.systemUiVisibility and immersive)
        client.onHideCustomView()
        assertNull(video.parent)
        // Hiding restores exactly the flags from before and calls the hide callback once.
        assertEquals(flagsBefore, decorView.systemUiVisibility)
        assertEquals(1, hiddenCount)

        // A second view, or one that is not a FrameLayout, closes the current one instead.
        val current = showVideo()
        val second = showVideo()
        // Showing a second view while one is shown removes both and calls a single hide callback.
        assertTrue(current.parent == null && second.parent == null && hiddenCount == 2)
        val again = showVideo()
        val notAFrame = View(activity).also { client.onShowCustomView(it) { hiddenCount++ } }
        assertTrue(again.parent == null && notAFrame.parent == null && hiddenCount == 3)
    }

    @Test
    fun newIntentsReachTheParseListenersAndTheModalHoldsTheActivity() {
        val controller = launchMainActivity()
        // The native modal plugin holds the launched activity once it has resumed.
        assertSame(controller.get(), FendatorNativeModal.presentingActivity)

        val web = WebLayer(controller.get().bridge)
        web.listen("FendatorParse", "newIntent")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("fendator://item/7")))

        // The parse listener receives the intent's data string unchanged.
        assertEquals("fendator://item/7", waitFor { web.heard() }.getString("data"))
    }
}
