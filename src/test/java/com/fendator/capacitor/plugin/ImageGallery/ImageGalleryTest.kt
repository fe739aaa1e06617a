/*
 * Drives the image gallery plugin under Robolectric, both through bridge calls and by building the
 * gallery screen directly, against a local HTTP server that serves one small PNG. Each test
 * instance starts its own server, logs every requested URI in requested, and stopServer shuts the
 * server after the test. Helpers launch the main activity, send openGallery with the first three
 * URLs, and search the latest dialog's view tree for the viewer's pager and overlay. The tests
 * cover the viewer's start index and orientation, grid and list layouts on phones and tablets,
 * preloading into Coil's memory cache, the secure-media token, downloading, and rejected calls.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.ViewPager
import coil.Coil
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.R
import com.fendator.capacitor.WebLayer
import com.fendator.capacitor.idleMainLooper
import com.fendator.capacitor.launchMainActivity
import com.fendator.capacitor.plugin.ImageGallery.securemedia.SecureMediaTokenRepository
import com.fendator.capacitor.waitFor
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageGalleryTest {

    /**
     * An 8 by 6 RGB PNG, encoded once per test instance; every request for a .png path gets these
     * bytes.
     */
    private val png = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
    /**
     * The server's handler thread adds to this list, so each addition holds a lock on it.
     */
    private val requested = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port; urls reads the real port back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(requested) { requested += exchange.requestURI.toString() }
            // Only the path is checked, so a query such as ?w=100 still counts, while a path
            // ending in .png.missing gets a 404.
            val found = exchange.requestURI.path.endsWith(".png")
            // A length of -1 sends the 404 with no body; a 200 declares the exact PNG length.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            if (found) exchange.responseBody.write(png)
            exchange.close()
        }
        start()
    }
    private val urls = (0..3).map { "http://127.0.0.1:${server.address.port}/img/$it.png" }

    @After
    fun stopServer() = server.stop(0)

    private fun images(vararg urls: String) = JSArray(urls.map { JSObject().put("url", it) })

    /**
     * Options are put after images, so they could replace that key as well as add new ones.
     */
    private fun openGallery(vararg options: Pair<String, Any>): Pair<MainActivity, JSObject> {
        val main = launchMainActivity().get()
        val call = JSObject().put("images", images(*urls.take(3).toTypedArray()))
        options.forEach { (key, value) -> call.put(key, value) }
        return main to WebLayer(main.bridge).call("FendatorImageGallery", "openGallery", call)
    }

    private fun gallery(main: MainActivity) =
        main.bridge.getPlugin("FendatorImageGallery").instance as FendatorImageGallery

    /**
     * Depth-first, each view before its children, so an index into the result follows the order of
     * the view tree.
     */
    private fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).allViews() } } ?: emptyList())

    private inline fun <reified T : View> View.find(): List<T> = allViews().filterIsInstance<T>()

    /**
     * single() fails the test unless the latest dialog holds exactly one ViewPager.
     */
    private fun viewerPager() = ShadowDialog.getLatestDialog().window!!.decorView.find<ViewPager>().single()

    /**
     * Starts the gallery screen directly with all four URLs as GalleryItems, so the plugin is not
     * involved; setup runs create, start and resume, and the looper is then drained.
     */
    private fun galleryScreen(layout: String, displayIndex: Int = -1): ActivityController<ImageGalleryActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageGalleryActivity::class.java)
            .putExtra("galleryItems", urls.map { GalleryItem(it) }.toTypedArray())
            .putExtra("galleryLayout", layout)
            .putExtra("displayIndex", displayIndex)
        return Robolectric.buildActivity(ImageGalleryActivity::class.java, intent).setup().also { idleMainLooper() }
    }

    private fun ActivityController<ImageGalleryActivity>.layoutManager() =
        get().findViewById<RecyclerView>(R.id.recyclerview).layoutManager

    @Test
    fun viewerOpensAtTheIndexAndBackRestoresTheOrientation() {
        // With displayIndex 1 the viewer opens on the second of three images; while it is open the
        // main activity follows the sensor, and closing it restores portrait.
        val (main, answer) = openGallery("displayIndex" to 1)
        assertTrue(answer.getBoolean("success"))

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(1, viewerPager().currentItem)
        assertEquals(1, dialog.window!!.decorView.find<ImageOverlayView>().size)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.requestedOrientation)

        viewerPager().currentItem = 2
        // Moving the pager by hand shows up in the plugin's viewer, so currentPosition reads this
        // same pager.
        assertEquals(2, gallery(main).imageViewer!!.currentPosition())

        dialog.onBackPressed()
        idleMainLooper()
        assertFalse(dialog.isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
    }

    @Test
    fun galleryScreenStartsWithTheCallAndSwitchesLayouts() {
        val main = launchMainActivity().get()
        val web = WebLayer(main.bridge)
        web.listen("FendatorTracking", "gallerySwitchedToListView")
        web.call("FendatorImageGallery", "openGallery", JSObject().put("images", images(*urls.toTypedArray()))
            .put("showGalleryView", true).put("title", "Trip").put("galleryLayout", "grid"))

        // showGalleryView makes the plugin start ImageGalleryActivity, but Robolectric only
        // records the intent, so the screen is built here from it.
        val intent = shadowOf(main).nextStartedActivity
        val controller = Robolectric.buildActivity(ImageGalleryActivity::class.java, intent).setup()
        idleMainLooper()
        val screen = controller.get()
        assertEquals("Trip", screen.title)
        assertTrue(controller.layoutManager() is StaggeredGridLayoutManager)

        // The menu item turns the grid into a list and sends gallerySwitchedToListView to the
        // tracking listener, which waitFor waits to hear.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_grid))
        assertTrue(controller.layoutManager() is LinearLayoutManager)
        waitFor { web.heard() }

        idleMainLooper()
        screen.findViewById<RecyclerView>(R.id.recyclerview).getChildAt(1).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(1, viewerPager().currentItem)
    }

    @Test
    fun onPhonesListAndAutoGiveTheListAndDisplayIndexOpensTheViewer() {
        // On the default phone-sized configuration both list and auto give a list, and
        // displayIndex 2 opens the viewer right away.
        assertTrue(galleryScreen("list").layoutManager() is LinearLayoutManager)
        assertTrue(galleryScreen("auto", displayIndex = 2).layoutManager() is LinearLayoutManager)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(2, viewerPager().currentItem)
    }

    @Test
    @Config(qualifiers = "sw600dp-port")
    fun offPhonesAutoGivesTheGridAndRotationChangesItsColumns() {
        val controller = galleryScreen("auto")
        // At sw600dp portrait the grid has 2 columns; adding the land qualifier and passing on the
        // configuration change gives 3.
        assertEquals(2, (controller.layoutManager() as StaggeredGridLayoutManager).spanCount)

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertEquals(3, (controller.layoutManager() as StaggeredGridLayoutManager).spanCount)
    }

    @Test
    fun preloadRequestsEveryImageAndKeepsTheFirstThreeInMemory() {
        val main = launchMainActivity().get()
        // The cache is cleared first, so its size counts only what this preload adds.
        val memoryCache = Coil.imageLoader(main).memoryCache.apply { clear() }
        val answer = WebLayer(main.bridge).call("FendatorImageGallery", "preloadImages",
            JSObject().put("images", images(*urls.toTypedArray())))
        assertTrue(answer.getBoolean("success"))

        // Each decoded 8x6 image takes 192 bytes of the memory cache.
        waitFor { (requested.size >= 4 && memoryCache.size >= 3 * 192).takeIf { it } }
        // The short wait lets any late decode land, so the exact check shows that only three of
        // the four fetched images stay in memory: 3 * 192 = 576 bytes.
        Thread.sleep(300)
        idleMainLooper()
        assertEquals(3 * 192, memoryCache.size)
    }

    @Test
    fun secureMediaUrlsGetTheCookieToken() {
        CookieManager.getInstance().setCookie("http://127.0.0.1:8088", "sb_media_token_u1=TOKEN")
        val secure = "http://127.0.0.1:8088/secure-media"
        val main = launchMainActivity().get()
        WebLayer(main.bridge).call("FendatorImageGallery", "openGallery", JSObject()
            .put("images", images("$secure/1.png", "$secure/2.png?w=100", "$secure/3.png?token=old", urls[0]))
            .put("showGalleryView", true).put("csrfToken", "csrf"))

        val items = shadowOf(main).nextStartedActivity.getParcelableArrayExtra("galleryItems")!!
        // Secure-media URLs get token=TOKEN, joined with ? or with & after an existing query; a
        // URL that already has a token keeps it, and the test server's URL is left alone.
        assertEquals(
            listOf("$secure/1.png?token=TOKEN", "$secure/2.png?w=100&token=TOKEN", "$secure/3.png?token=old", urls[0]),
            items.map { (it as GalleryItem).photoUrl }
        )
        // The plugin also stores the cookie token and the csrfToken option in the shared
        // repository.
        assertEquals("TOKEN" to "csrf", SecureMediaTokenRepository.token to SecureMediaTokenRepository.csrfToken)
    }

    /**
     * Takes the second ImageButton inside the overlay, in depth-first order, taps it and waits
     * until some toast appears.
     */
    private fun clickDownload(main: MainActivity): ImageButton {
        val button = ShadowDialog.getLatestDialog().window!!.decorView.find<ImageOverlayView>().single()
            .find<ImageButton>()[1]
        button.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() }
        return button
    }

    @Test
    fun downloadSavesTheCurrentImageToThePictures() {
        val (main, _) = openGallery("downloadEnabled" to true)
        val button = clickDownload(main)

        assertEquals(main.getString(R.string.imageDownloadSuccess), ShadowToast.getTextOfLatestToast())
        // After the save the button carries a white SRC_ATOP tint, no permission has been
        // requested, and exactly one image row is in MediaStore.
        assertEquals(PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), button.colorFilter)
        assertNull(shadowOf(main).lastRequestedPermission)
        main.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
            .use { assertEquals(1, it.count) }
    }

    @Test
    fun downloadFailuresShowTheFailureMessage() {
        val main = launchMainActivity().get()
        // With no viewer open, the save fails at once, so the toast is checked without waiting.
        gallery(main).saveCurrentImageToDevice(arrayOf(GalleryItem(urls[0])))
        assertEquals(main.getString(R.string.imageDownloadFailure), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // Here the viewer shows a URL ending in .missing, which the server answers with a 404, so
        // the save fails later and the toast is awaited.
        gallery(main).presentGalleryItems(arrayOf(GalleryItem("${urls[0]}.missing")), 0, { GalleryViewHolder.buildViewHolder(it) }, {})
        gallery(main).saveCurrentImageToDevice(arrayOf(GalleryItem("${urls[0]}.missing")))
        assertEquals(main.getString(R.string.imageDownloadFailure), waitFor { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun anEmptyImageListOrAnInvalidColorRejectsTheCall() {
        val web = WebLayer(launchMainActivity().get().bridge)
        listOf("openGallery", "preloadImages").forEach {
            val answer = web.call("FendatorImageGallery", it, JSObject().put("images", JSArray()))
            assertFalse(answer.getBoolean("success"))
        }
        // A colour string that cannot be parsed makes openGallery fail for either option.
        listOf("textColor", "backgroundColor").forEach {
            val call = JSObject().put("images", images(urls[0])).put("showGalleryView", true).put(it, "not-a-color")
            assertFalse(web.call("FendatorImageGallery", "openGallery", call).getBoolean("success"))
        }
    }
}
