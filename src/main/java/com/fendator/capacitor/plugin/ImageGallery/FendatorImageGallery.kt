/*
 * Exposes a Capacitor plugin that shows images sent from a web call, either in a separate gallery
 * activity or in a full-screen swipeable viewer with an overlay bar. openGallery reads the items
 * and then works on the main thread. There it installs a Coil image loader, appends a secure media
 * token to matching URLs when a CSRF token is given, and either starts ImageGalleryActivity with
 * the options as intent extras or builds an ImageOverlayView and shows a StfalconImageViewer. The
 * viewer and overlay are kept in fields so the overlay's download button can read the current
 * position, download that image and pass it on once write permission is granted. Results are
 * reported back through a toast and the overlay. preloadImages warms Coil's cache, and load must
 * run before any download because it creates the permission executor.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.view.DisplayCutout

import coil.Coil
import coil.ImageLoader
import coil.ComponentRegistry
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.ImageGallery.download.ImageDownloader
import com.fendator.capacitor.plugin.ImageGallery.securemedia.CapacitorSecureMediaConfig
import com.fendator.capacitor.plugin.ImageGallery.securemedia.SecureMediaTokenRepository
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import com.fendator.capacitor.util.activity.toast
import com.fendator.capacitor.util.activity.WritePermissionJobExecutor
import com.fendator.capacitor.util.cookies.CookieProvider
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

import kotlin.math.max

import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

@CapacitorPlugin(name = "FendatorImageGallery")
class FendatorImageGallery: Plugin() {

    /**
     * Set by presentGalleryItems and null until a viewer is first shown; the overlay's back
     * handler and saveCurrentImageToDevice read it.
     */
    internal var imageViewer: StfalconImageViewer<GalleryItem>? = null
    /**
     * Replaced on each openGallery call that does not use the gallery view;
     * showMessageOnDownloadFinish resets its download button.
     */
    private var overlayView: ImageOverlayView? = null

    /**
     * Created in load from the plugin activity and used only after a bitmap has downloaded, to ask
     * for write permission before saving.
     */
    private lateinit var writePermissionJobExecutor: WritePermissionJobExecutor

    override fun load() {
        super.load()

        writePermissionJobExecutor = WritePermissionJobExecutor(activity)
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun openGallery(call: PluginCall) {
        val images = getGalleryItemsFromCall(call)
        // An empty image list rejects the call, so the web caller is not left waiting.
        if (images.isEmpty()) return call.reject("No images were given.")

        // -1 when absent; the inline viewer clamps it to 0, while the gallery activity receives
        // the raw value.
        val displayIndex = call.getInt("displayIndex") ?: -1
        val showGalleryView = call.getBoolean("showGalleryView") ?: false
        val showDownloadButton = call.getBoolean("downloadEnabled") ?: false
        // An empty token skips the secure media setup below.
        val csrfToken = call.getString("csrfToken") ?: ""

        // call.resolve also runs inside this block, so the web call settles only after the
        // activity start or viewer display has been requested.
        bridge.executeOnMainThread {
            // Replaces Coil's global loader on every open, so later loads in this process,
            // including preloadImages, use this decoder setup.
            registerCoilImageLoader()

            // Filtering keeps the same GalleryItem objects, so the URL changes below show up in
            // the images array handed to the activity or viewer.
            val secureMediaItems = images.filter { it.isSecureMediaUrl() }
            // Both conditions are needed, e.g. a list with only plain URLs leaves every URL
            // untouched even when a CSRF token is given.
            if (csrfToken.isNotEmpty() && secureMediaItems.isNotEmpty()) {
                val pluginConfig = CapacitorSecureMediaConfig(bridge.config)
                // The same cookie token is stored in the repository and appended to URLs; with
                // token T, "a/b" becomes "a/b?token=T" and "a/b?x=1" becomes "a/b?x=1&token=T".
                val cookieAuthToken = CookieProvider.getSecureMediaToken(pluginConfig.backendUrl)

                SecureMediaTokenRepository.setup(pluginConfig, csrfToken, cookieAuthToken)

                // Appends the token only to URLs without one, with "&" after an existing query.
                secureMediaItems
                    .filter { !it.url.contains("token=") }
                    .forEach { it.url += (if (it.url.contains("?")) "&" else "?") + "token=$cookieAuthToken" }
            }

            if (showGalleryView) {
                // Each option falls back separately when the call leaves it out, e.g. no title
                // gives "Photos".
                val title = call.getString("title", "Photos")
                val showBackButton = call.getBoolean("showBackButton") ?: true
                val allowGalleryLayoutChange = call.getBoolean("allowGalleryLayoutChange") ?: true
                val galleryLayout = call.getString("galleryLayout") ?: "auto"
                val backgroundColor: String = call.getString("backgroundColor") ?: "#0000FF"
                val textColor: String = call.getString("textColor") ?: "#FFFFFF"
                // An invalid color string rejects the call instead of throwing on the main thread.
                val parsedTextColor = try {
                    // The background color is parsed only to check it; that result is discarded.
                    Color.parseColor(backgroundColor)
                    Color.parseColor(textColor)
                } catch (e: IllegalArgumentException) {
                    return@executeOnMainThread call.reject("Invalid color: ${e.message}")
                }

                val intent = Intent(activity, ImageGalleryActivity::class.java).apply {
                    putExtra("galleryItems", images)
                    putExtra("title", title)
                    putExtra("displayIndex", displayIndex)
                    putExtra("allowGalleryLayoutChange", allowGalleryLayoutChange)
                    putExtra("galleryLayout", galleryLayout)
                    putExtra("showBackButton", showBackButton)
                    putExtra("backgroundColor", backgroundColor)
                    // The text color is passed on parsed, the background color as a string.
                    putExtra("textColor", parsedTextColor)
                }
                // The call is resolved right after this start request, not when the activity
                // closes.
                activity.startActivity(intent, null)
                
            } else {
                // Saved so the dismiss listener can restore it after the viewer forces
                // sensor-based orientation.
                val originalOrientation: Int = activity.requestedOrientation
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

                // A new overlay per call: its back button closes the viewer, and its download
                // button saves whichever image is showing when it is pressed.
                overlayView = ImageOverlayView(activity, showDownloadButton = showDownloadButton).apply {
                    onBackPressed = {
                        imageViewer?.let(StfalconImageViewer<*>::close)
                    }

                    onDownloadPressed = {
                        saveCurrentImageToDevice(images)
                    }
                }

                // Clamping turns the default -1 into 0, while an index such as 2 passes through
                // unchanged.
                presentGalleryItems(
                    items = images,
                    startPosition = max(0, displayIndex),
                    viewHolderLoader = { GalleryViewHolder.buildViewHolder(it) },
                    dismissListener = { activity.requestedOrientation = originalOrientation }
                )
            }

            call.resolve()
        }
    }

    @PluginMethod
    @Throws(JSONException::class)
    fun preloadImages(call: PluginCall) {
        val images = getGalleryItemsFromCall(call)
        // As in openGallery, an empty list rejects the call.
        if (images.isEmpty()) return call.reject("No images were given.")

        val urls = images.map { it.photoUrl }

        // Uses whatever loader Coil holds at this moment, which is the one from
        // registerCoilImageLoader only after openGallery has run at least once.
        val imageLoader = Coil.imageLoader(context)
        // With five URLs, indices 0 to 2 are memory-cached and 3 and 4 are not; requests are only
        // enqueued, so the call resolves without waiting for them.
        urls.indices.forEach { i ->
            val request = ImageRequest.Builder(context)
                .data(urls[i])
                .memoryCachePolicy(if (i < 3) CachePolicy.ENABLED else CachePolicy.DISABLED) // Only cache the first 3 images in the memory.
                .build()

            imageLoader.enqueue(request)
        }

        call.resolve()
    }

    @Throws(JSONException::class)
    fun getGalleryItemsFromCall(call: PluginCall): Array<GalleryItem> =
        call.getArray("images").toList<JSONObject>()
            .map { GalleryItem(it) }
            .toTypedArray()

    fun presentGalleryItems(
        items: Array<GalleryItem>,
        startPosition: Int,
        viewHolderLoader: ViewHolderLoader<GalleryItem>,
        dismissListener: OnDismissListener,
    ) {
        // Tapping to toggle the status bar is turned off on devices detected as having a notch.
        val isTapToHideToolbarEnable: Boolean = !deviceHasNotch()

        // The image loader callback does nothing because the view holder loader renders each item.
        imageViewer = StfalconImageViewer.Builder(
                    context,
                    items,
                    { _, _ -> /* no-op */ },
                    viewHolderLoader
                ).withStartPosition(startPosition)
                .withImagesMargin(R.dimen.image_card_padding)
                .withDismissListener(dismissListener)
                .withHiddenStatusBar(false)
                .withStatusBarVisibilityToggledOnTap(isTapToHideToolbarEnable)
                .withOverlayView(overlayView)
                .show()
    }

    /**
     * On API 28 and up, a missing window, decor view or insets all yield a null cutout and so
     * report no notch.
     */
    private fun deviceHasNotch(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val cutout: DisplayCutout? = activity.window?.decorView
                ?.rootWindowInsets
                ?.displayCutout

            cutout != null
        } else {
            // A status bar taller than the default 24 is taken as a sign of a notch.
            val statusBarHeight = FendatorUtils.statusBarHeight ?: 0
            // A missing height counts as 0; for example 24 gives false and 28 gives true.
            statusBarHeight > 24
        }
    }

    /**
     * Decodes animated images with ImageDecoderDecoder on API 28 and up and GifDecoder below, over
     * a fresh default OkHttpClient, then installs the loader as Coil's singleton.
     */
    private fun registerCoilImageLoader() {
        val componentBuilder = ComponentRegistry.Builder().apply {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> add(ImageDecoderDecoder(context))
                else -> add(GifDecoder())
            }
        }

        val imageLoader = ImageLoader.Builder(context)
            .componentRegistry(componentBuilder.build())
            .okHttpClient { OkHttpClient.Builder().build() }
            .build()
        Coil.setImageLoader(imageLoader)
    }

    internal fun saveCurrentImageToDevice(items: Array<GalleryItem>) {
        // Without a viewer there is no current position, so failure is reported at once, which
        // also resets the overlay button.
        val currentPosition: Int = imageViewer?.currentPosition() ?: run {
            showMessageOnDownloadFinish(false)
            return
        }

        // The position indexes the same array given to the viewer, and url includes any token
        // appended in openGallery.
        val imageUrl = items[currentPosition].url

        // A null bitmap reports failure; otherwise saving is deferred to the permission executor's
        // granted callback.
        ImageDownloader(activity).download(imageUrl) { bitmap: Bitmap? ->
            bitmap ?: run {
                showMessageOnDownloadFinish(false)
                return@download
            }

            writePermissionJobExecutor.perform(
                onPermissionGranted = {
                    saveCurrentImageToDeviceTask(bitmap, context)
                }
            )
        }
    }

    /**
     * The toast goes through the bridge activity, and the overlay's download button is then reset
     * so another download can start.
     */
    internal fun showMessageOnDownloadFinish(didSucceed: Boolean) {
        val successMessage: String = activity.resources.getString(R.string.imageDownloadSuccess)
        val errorMessage: String = activity.resources.getString(R.string.imageDownloadFailure)

        val message: String = if (didSucceed) successMessage else errorMessage
        bridge.activity.toast(message)

        overlayView?.notifyDownloadFinished()
    }
}
