/*
 * Hosts the Capacitor bridge web view, registers the app's native plugins and adjusts the window
 * and web view around it. On each start it installs a custom chrome client once, allows
 * third-party cookies for the bridge web view, attaches a layout listener for the status bar
 * height and tries a session migration; on pause it flushes cookies to storage. The migration
 * reads the App's sessionExtractor. Found session cookies are set when the next page starts
 * loading, and completion is reported after it loads. Otherwise a session ID is appended to the
 * current URL as a query parameter, and with neither the done marker is written at once.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.view.ViewCompat
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener
import com.fendator.capacitor.app.App
import com.fendator.capacitor.app.AppWebChromeClient
import com.fendator.capacitor.app.CapacitorCookie
import com.fendator.capacitor.plugin.ContactPicker.FendatorContactPicker
import com.fendator.capacitor.plugin.DeepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.ImageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.NativeModal.FendatorNativeModal
import com.fendator.capacitor.plugin.Parse.FendatorParse
import com.fendator.capacitor.plugin.Passcode.FendatorPasscode
import com.fendator.capacitor.plugin.PdfViewer.FendatorPdfViewer
import com.fendator.capacitor.plugin.Tabs.FendatorTabs
import com.fendator.capacitor.plugin.Tracking.FendatorTracking
import com.fendator.capacitor.plugin.Utils.FendatorUtils
import com.fendator.capacitor.plugin.Video.FendatorVideo

class MainActivity : BridgeActivity() {

    private var didSetWebChromeClient = false

    public override fun onCreate(savedInstanceState: Bundle?) {

        // The orientation is requested before super.onCreate, so it is in place before the bridge
        // sets up its views.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)

        registerPlugin(FendatorNativeModal::class.java)
        registerPlugin(FendatorTabs::class.java)
        registerPlugin(FendatorPasscode::class.java)
        registerPlugin(FendatorParse::class.java)
        registerPlugin(FendatorUtils::class.java)
        registerPlugin(FendatorContactPicker::class.java)
        registerPlugin(FendatorVideo::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        registerPlugin(FendatorTracking::class.java)
        registerPlugin(FendatorDeepLink::class.java)
        registerPlugin(FendatorPdfViewer::class.java)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so each step it calls must tolerate
        // repeats; the chrome client and the migration carry their own guards.
        setCustomWebChromeClient()

        // Cookies from other sites are accepted in the bridge web view as well as its own.
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.webView, true)

        calculateStatusBarHeight()

        // Acts only while sessionExtractor reports isAlreadyMigrated as false, and only when the
        // application is an App.
        migrateSessionIfNeeded()
    }

    override fun onResume() {
        // The modal plugin gets this activity on every resume, before super.onResume runs.
        FendatorNativeModal.setBridgeContext(this)
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

        // Persist cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.flush()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Intents delivered to the already running activity reach the Parse plugin after the
        // bridge has handled them.
        FendatorParse.actOnNewIntent(intent)
    }

    // UI

    private fun setCustomWebChromeClient() {
        // Guards against the repeated onStart calls, so the client is created once per activity
        // instance.
        if (didSetWebChromeClient) {
            return
        }
        bridge.webView.webChromeClient = AppWebChromeClient(bridge)
        didSetWebChromeClient = true
    }

    private fun calculateStatusBarHeight() {
        val decorView = window.decorView as ViewGroup
        decorView.viewTreeObserver.addOnGlobalLayoutListener(
            StatusBarHeightListener(decorView, this)
        )
    }

    fun setLayoutFullscreen() {
        // The current flags are kept, and layout-stable and layout-fullscreen are ORed in so
        // content is laid out behind the status bar.
        var flags = window.decorView.systemUiVisibility
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags
    }

    @Suppress("DEPRECATION")
    internal fun setStatusBarTransparent() {
        // The translucent flag is cleared and system bar backgrounds are enabled; statusBarColor
        // takes effect only with both.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // semi-transparent black status bar
        window.statusBarColor = Color.parseColor("#66000000")
    }

    internal fun addWindowInsetListener() {
        val wrapper = findViewById<View>(android.R.id.content) as ViewGroup
        // The first child of the content frame gets bottom padding equal to the bottom system
        // inset, for example 48 px for a 48 px navigation bar. The other padding is reset to 0,
        // and the insets are returned unconsumed.
        val content = wrapper.getChildAt(0) as ViewGroup
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            v.setPadding(0, 0, 0, insets.systemWindowInsetBottom)
            insets
        }
    }

    // Session Migration

    private fun migrateSessionIfNeeded() {
        (application as? App)?.sessionExtractor?.let { sessionExtractor ->
            if (!sessionExtractor.isAlreadyMigrated) {
                // The cookie path takes priority; the session ID is used only when no session
                // cookie was found.
                if (sessionExtractor.sessionCookieIsFound) {
                    migrateCookies(
                        sessionExtractor.cookiesFound.toTypedArray(),
                        CookieMigrationCompletion(sessionExtractor)
                    )
                } else {
                    val sessionId = sessionExtractor.sessionId
                    if (sessionId != null) {
                        migrateSessionFromLocalStorage(
                            sessionId,
                            LocalStorageMigrationCompletion(sessionExtractor)
                        )
                    } else {
                        // nothing to migrate
                        sessionExtractor.writeMigrationDoneMarker()
                    }
                }
            }
        }
    }

    private fun migrateCookies(
        cookies: Array<CapacitorCookie>,
        onComplete: () -> Unit,
    ) {
        // With no cookies, no listener is added and onComplete is not called.
        if (cookies.isEmpty()) {
            return
        }

        bridge.addWebViewListener(object : WebViewListener() {

            override fun onPageStarted(webView: WebView?) {
                super.onPageStarted(webView)

                // The cookies are set at the start of every page load until the listener is
                // removed, each one under its own host.
                for (cookie in cookies) {
                    CookieManager.getInstance().setCookie(cookie.host, cookie.getCookieString())
                }
            }

            // After the first page load the cookies are flushed, completion is reported and the
            // listener removes itself, so it runs once. The removal is posted: the bridge is still
            // iterating its listeners here.
            override fun onPageLoaded(webView: WebView?) {
                super.onPageLoaded(webView)

                CookieManager.getInstance().flush()

                onComplete.invoke()

                bridge.executeOnMainThread { bridge.removeWebViewListener(this) }
            }

        })
    }

    private fun migrateSessionFromLocalStorage(
        session: String,
        onComplete: () -> Unit
    ) {
        // url is null when nothing has been loaded yet, and then only completion is reported.
        val url = bridge.webView.url
        if (url != null) {
            val joinedChar = if (url.contains("?")) "&" else "?"
            val finalUrl = "$url${joinedChar}sessionID=$session"
            bridge.webView.loadUrl(finalUrl)

            // Completion runs right after the load is requested, not after the page finishes
            // loading.
            onComplete()
        } else {
            onComplete()
        }
    }

}
