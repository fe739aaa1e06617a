/*
 * Stand-in for the StfalconImageViewer library: no registry here serves the form of it that this
 * app calls (a Builder that takes a ViewHolderLoader). A small full-screen viewer written from the
 * app's calls: a dialog with a pager of images and an optional overlay on top.
 */
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.listeners.OnImageChangeListener
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val pager = ViewPager(builder.context)
    private val dialog: Dialog
    private var transitionImageView: ImageView? = builder.transitionImageView

    init {
        pager.adapter = PagesAdapter()
        pager.pageMargin = builder.imagesMargin
        pager.currentItem = builder.startPosition
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                builder.imageChangeListener?.onImageChange(position)
            }
        })

        val root = FrameLayout(builder.context).apply {
            setBackgroundColor(Color.BLACK)
            addView(pager)
            builder.overlayView?.let { addView(it) }
        }
        val theme = if (builder.hiddenStatusBar) android.R.style.Theme_Black_NoTitleBar_Fullscreen
        else android.R.style.Theme_Black_NoTitleBar
        // The back button dismisses the dialog, which ends in the dismiss listener.
        dialog = Dialog(builder.context, theme).apply {
            setContentView(root)
            setOnDismissListener {
                transitionImageView?.visibility = View.VISIBLE
                builder.dismissListener?.onDismiss()
            }
        }
    }

    fun currentPosition(): Int = pager.currentItem

    fun close() = dialog.dismiss()

    /** The image the viewer returns to; it is hidden while its copy is shown full screen. */
    fun updateTransitionImage(imageView: ImageView?) {
        transitionImageView?.visibility = View.VISIBLE
        transitionImageView = imageView
        imageView?.visibility = View.INVISIBLE
    }

    /**
     * The dialog appears at once, with no animation out of the transition image and no swipe to
     * dismiss, unlike the library, which has both; close likewise dismisses straight away.
     */
    private fun show() {
        transitionImageView?.visibility = View.INVISIBLE
        dialog.show()
    }

    private fun toggleBarsOnTap() {
        if (!builder.statusBarToggledOnTap) return
        val overlay = builder.overlayView
        val decorView = dialog.window?.decorView ?: return
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_FULLSCREEN
        overlay?.visibility = if (overlay?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private inner class PagesAdapter : PagerAdapter() {
        override fun getCount() = builder.images.size

        override fun isViewFromObject(view: View, page: Any) = view === page

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page is a plain ImageView with no zoom, unlike the library's pages, which
            // support pinch-to-zoom.
            val imageView = ImageView(container.context)
            val image = builder.images[position]
            builder.viewHolderLoader.loadViewHolder(imageView).bind(position, image)
            builder.imageLoader.loadImage(imageView, image)
            imageView.setOnClickListener { toggleBarsOnTap() }
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }
    }

    class Builder<T>(
        internal val context: Context,
        internal val images: Array<T>,
        internal val imageLoader: ImageLoader<T>,
        internal val viewHolderLoader: ViewHolderLoader<T>,
    ) {
        internal var startPosition = 0
        internal var imagesMargin = 0
        internal var hiddenStatusBar = true
        internal var statusBarToggledOnTap = true
        internal var overlayView: View? = null
        internal var transitionImageView: ImageView? = null
        internal var imageChangeListener: OnImageChangeListener? = null
        internal var dismissListener: OnDismissListener? = null

        fun withStartPosition(position: Int) = apply { startPosition = position }

        fun withImageChangeListener(listener: OnImageChangeListener) = apply { imageChangeListener = listener }

        fun withDismissListener(listener: OnDismissListener) = apply { dismissListener = listener }

        fun withImagesMargin(@DimenRes dimen: Int) =
            apply { imagesMargin = context.resources.getDimensionPixelSize(dimen) }

        fun withTransitionFrom(imageView: ImageView?) = apply { transitionImageView = imageView }

        fun withHiddenStatusBar(value: Boolean) = apply { hiddenStatusBar = value }

        fun withStatusBarVisibilityToggledOnTap(value: Boolean) = apply { statusBarToggledOnTap = value }

        fun withOverlayView(view: View?) = apply { overlayView = view }

        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).also { it.show() }
    }
}
