/*
 * Builds the top bar drawn over the full-screen image viewer: a translucent strip padded below the
 * status bar, with a close button at the start and, if asked, a download button at the end.
 * Heights come from constants multiplied by the screen density from FendatorUtils, with fallbacks
 * when it reports nothing. The owner sets onBackPressed and onDownloadPressed. A download press
 * dims the button and ignores further presses until notifyDownloadFinished restores the tint.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Utils.FendatorUtils

import kotlin.math.roundToInt

class ImageOverlayView : RelativeLayout {

    companion object {
        private const val BACKGROUND_COL: Int              = 0x66000000
        private const val CONTAINER_BACKGROUND_COL: Int    = Color.TRANSPARENT

        private const val RES_BACK_BUTTON: Int     = R.drawable.close_white_24
        private const val RES_DOWNLOAD_BUTTON: Int = R.drawable.download_icon

        private const val DOWNLOAD_START_TINT: Int = Color.DKGRAY
        private const val DOWNLOAD_END_TINT: Int   = Color.WHITE

        /**
         * Fallbacks, in the same units as the FendatorUtils values, used when it reports none.
         */
        private const val DEFAULT_STATUS_BAR_HEIGHT: Int = 24
        private const val DEFAULT_OVERLAY_HEIGHT: Int    = 46

        /**
         * Used when FendatorUtils has no density; a 24 status bar then gives round(24 * 3.5) = 84
         * pixels of top padding.
         */
        private const val DEFAULT_SCREEN_DENSITY: Float = 3.5f

        /**
         * Applied as raw pixels, not scaled by density.
         */
        private const val HOR_PADDING: Int = 50
        private const val VER_PADDING: Int = 0
    }

    private val screenDensity: Float = FendatorUtils.screenDensity ?: DEFAULT_SCREEN_DENSITY

    var onBackPressed: () -> Unit = {}

    private val contentView = RelativeLayout(context)

    /**
     * Set by a download press and cleared only by notifyDownloadFinished, so a second download
     * cannot start while one is running.
     */
    private var isDownloading = false
    private var downloadButton: ImageButton? = null

    var onDownloadPressed: () -> Unit = {}

    /**
     * showDownloadButton has no default, so callers pass it by name. The constructor builds the
     * outer layout, then the content row, then the back button and the optional download button.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        showDownloadButton: Boolean
    ) : super(context, attrs, defStyleAttr) {
        configureLayout()
        configureContentView()
        addBackButton()

        if (showDownloadButton) {
            addDownloadButton()
        }
    }

    /**
     * Called by the plugin once a download attempt ends, whether it succeeded or not.
     */
    fun notifyDownloadFinished() {
        downloadButton?.setColorFilter(DOWNLOAD_END_TINT)
        isDownloading = false
    }

    private fun configureLayout() {
        setBackgroundColor(BACKGROUND_COL)

        val statusBarHeight: Int = FendatorUtils.statusBarHeight ?: DEFAULT_STATUS_BAR_HEIGHT
        // Only top padding is set, so the bar's content starts below the status bar.
        setPadding(0, (statusBarHeight * screenDensity).roundToInt(), 0, 0)

        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun configureContentView() {
        // The row height scales with density, e.g. 46 * 3.5 rounds to 161 pixels.
        val layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (DEFAULT_OVERLAY_HEIGHT * screenDensity).roundToInt()
        )
        layoutParams.addRule(ALIGN_PARENT_TOP)
        contentView.layoutParams = layoutParams
        contentView.setPadding(HOR_PADDING, VER_PADDING, HOR_PADDING, VER_PADDING)
        contentView.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        addView(contentView)
    }

    private fun addBackButton() {
        val backButton = ImageButton(context)
        backButton.setImageResource(RES_BACK_BUTTON)
        backButton.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams.addRule(ALIGN_PARENT_START)
        layoutParams.addRule(CENTER_VERTICAL)
        backButton.layoutParams = layoutParams
        contentView.addView(backButton)
    }

    private fun addDownloadButton() {
        downloadButton = ImageButton(context)
        downloadButton?.setImageResource(RES_DOWNLOAD_BUTTON)
        downloadButton?.setColorFilter(DOWNLOAD_END_TINT)
        downloadButton?.setBackgroundColor(CONTAINER_BACKGROUND_COL)
        downloadButton?.setOnClickListener {
            // Presses while a download is running do nothing.
            if (isDownloading) return@setOnClickListener

            downloadButton?.setColorFilter(DOWNLOAD_START_TINT)
            isDownloading = true

            onDownloadPressed()
        }

        val layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams.addRule(ALIGN_PARENT_END)
        layoutParams.addRule(CENTER_VERTICAL)
        downloadButton?.layoutParams = layoutParams
        downloadButton?.also { contentView.addView(it) }
    }
}
