/*
 * Shows a page's full-screen view, such as a video, by adding it over the whole window and hiding
 * the system bars, then removes it and restores the bars on hide. The view, its callback and the
 * system UI flags saved before showing are shared between the two overrides, so a hide undoes
 * exactly what the last show did.
 */
package com.fendator.capacitor.app

import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient

class AppWebChromeClient(val bridge: Bridge) : BridgeWebChromeClient(bridge) {

    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private var originalSystemUiVisibility = 0

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
        val decorView = bridge.activity.window.decorView

        // A second request while a view is showing, or a view that is not a FrameLayout, hides the
        // current one and returns.
        if (customView != null || view !is FrameLayout) {
            onHideCustomView()
            return
        }

        customView = view
        customViewCallback = callback
        // Saved so that onHideCustomView can restore the exact flags that were set before.
        originalSystemUiVisibility = decorView.systemUiVisibility

        (decorView as? FrameLayout)?.addView(
            customView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // Hides both bars; the sticky immersive flag lets a swipe show them briefly without
        // leaving full screen.
        decorView.systemUiVisibility =
            (decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onHideCustomView() {
        val decorView = bridge.activity.window.decorView
        if (decorView is FrameLayout) {
            decorView.removeView(customView)
            decorView.systemUiVisibility = originalSystemUiVisibility
            // Tells the web view the custom view is gone. customView is cleared even when the
            // decor view is not a FrameLayout.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }
        customView = null
    }
}
