package com.fendator.capacitor

import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import kotlin.math.roundToInt

/**
 * Once the decor view is laid out, stores the status bar height (in dp) and the density, lets the
 * content draw under a semi-transparent status bar, and removes itself.
 */
class StatusBarHeightListener(
    private val decorView: ViewGroup,
    private val activity: MainActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val density = decorView.resources.displayMetrics.density
        val statusBarHeightPx = ViewCompat.getRootWindowInsets(decorView)?.systemWindowInsetTop ?: 0
        FendatorUtils.screenDensity = density
        // Pixels become dp and are rounded. For example, 72 px at density 3.0 gives 24 dp; with no
        // insets yet the height is 0.
        FendatorUtils.statusBarHeight = (statusBarHeightPx / density).roundToInt()

        activity.setLayoutFullscreen()
        activity.setStatusBarTransparent()
        activity.addWindowInsetListener()

        // Removed after its first run, so later layouts leave the stored values and the window
        // setup as they are.
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
