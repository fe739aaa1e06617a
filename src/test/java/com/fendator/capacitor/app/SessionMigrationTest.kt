/*
 * Robolectric tests of the session migration from old WebView data. They write a fake Cookies
 * database and Local Storage log files under app_webview/Default, run App.onCreate again to build
 * a new extractor, and replay page loads. They then check the migrated cookies, the reload URL,
 * the done marker and the logs that a local HTTP server receives.
 */
package com.fendator.capacitor.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import android.webkit.WebView
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.idleMainLooper
import com.fendator.capacitor.launchMainActivity
import com.fendator.capacitor.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** A WebView whose page loads to the end, as a real one reports when a page has finished. */
@Implements(WebView::class)
class LoadingWebView : ShadowWebView() {
    /**
     * Returns 100, so code that reads the WebView's progress sees a finished page.
     */
    @Implementation
    protected fun getProgress() = 100
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class SessionMigrationTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private val webViewDir = File(app.applicationInfo.dataDir, "app_webview/Default")
    /**
     * The done marker; each test checks whether the migration wrote it.
     */
    private val marker = File(app.filesDir, "capacitor_session_migration_done")
    private val posts = mutableListOf<String>()
    /**
     * A local HTTP server on a free port (port 0) that records every POST body and answers 500 on
     * /fail and 200 elsewhere, with no response body.
     */
    private val receiver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(posts) { posts += exchange.requestBody.readBytes().decodeToString() }
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/fail") 500 else 200, -1)
            exchange.close()
        }
        start()
    }
    private val receiverUrl = "http://127.0.0.1:${receiver.address.port}"

    @After
    fun stopReceiver() = receiver.stop(0)

    private fun writeCookies(vararg cookies: Triple<String, String, String>) {
        webViewDir.mkdirs()
        // The table holds only the three columns that the cookie rows are written with.
        SQLiteDatabase.openOrCreateDatabase(File(webViewDir, "Cookies"), null).use { db ->
            db.execSQL("CREATE TABLE cookies (host_key TEXT, name TEXT, value TEXT)")
            cookies.forEach { (host, name, value) ->
                db.insert("cookies", null, ContentValues().apply {
                    put("host_key", host); put("name", name); put("value", value)
                })
            }
        }
    }

    private fun writeLocalStorageLog(name: String, content: String, lastModified: Long) =
        File(webViewDir, "Local Storage/leveldb/$name").apply {
            parentFile!!.mkdirs()
            writeText(content)
            // The modification time sets the order of the log files, and the newer file wins.
            setLastModified(lastModified)
        }

    /** The app starts again: App runs a new SessionExtractor over the old data. */
    private fun restartApp(): SessionExtractor {
        // Calling onCreate again replaces app.sessionExtractor with a new one that scans the files
        // as they are now.
        app.onCreate()
        return app.sessionExtractor
    }

    /** The WebView reports a page that starts and finishes loading. */
    private fun playPageLoad(activity: MainActivity) {
        val webView = activity.bridge.webView
        // Calls the bridge's client directly, with start before finish, then idles the main looper
        // so that posted work runs.
        activity.bridge.webViewClient.onPageStarted(webView, webView.url, null)
        activity.bridge.webViewClient.onPageFinished(webView, webView.url)
        idleMainLooper()
    }

    @Test
    fun migratesAllowedCookiesOnTheNextPageLoad() {
        // A domain cookie and a media token cookie are expected to migrate, and the tracking
        // cookie is expected to be left out.
        writeCookies(
            Triple(".example.com", "sid_main", "S1"),
            Triple("example.com", "sb_media_token_a", "T1"),
            Triple("example.com", "tracking", "X"),
        )
        assertTrue(restartApp().sessionCookieIsFound)

        val activity = launchMainActivity().get()
        assertFalse(marker.exists())
        playPageLoad(activity)

        val cookies = CookieManager.getInstance().getCookie("https://example.com")
        assertTrue(cookies, cookies.contains("sid_main=S1") && cookies.contains("sb_media_token_a=T1"))
        assertFalse(cookies.contains("tracking"))
        assertTrue(marker.exists())

        // The listener removed itself, and a later start migrates nothing.
        CookieManager.getInstance().removeAllCookies(null)
        playPageLoad(activity)
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        // A new extractor sees the marker and reports the migration as already done.
        assertTrue(restartApp().isAlreadyMigrated)
    }

    @Test
    fun migratesTheNewestLocalStorageSessionByReloading() {
        // The newer file holds two session blobs on one line; the last one, new-id, must win over
        // stale-id and over old-id from the older file.
        val twoBlobsOnOneLine = "STORE.session {\"sessionID\":\"stale-id\",\"hasUser\":true,\"userID\":\"u1\"}" +
            " STORE.session {\"sessionID\":\"new-id\",\"hasUser\":true}"
        writeLocalStorageLog("000003.log", "STORE.session {\"sessionID\":\"old-id\",\"hasUser\":true}", 1_000_000)
        writeLocalStorageLog("000005.log", twoBlobsOnOneLine, 2_000_000)
        assertEquals("new-id", restartApp().sessionId)

        val activity = launchMainActivity().get()

        // The migrated session reaches the page as a sessionID query parameter on the reload.
        assertEquals("http://localhost?sessionID=new-id", activity.bridge.webView.url)
        assertTrue(marker.exists())
    }

    @Test
    fun otherBranchesOfTheSearch() {
        // Only the old marker: the new one is written and nothing migrates.
        File(app.applicationInfo.dataDir, "sb_storagemigration_capacitor").writeText("done")
        writeCookies(Triple("example.com", "sid_main", "S1"))
        // With only the old marker present, the extractor treats the migration as done and finds
        // no cookies, even though one was written.
        restartApp().let { assertTrue(it.isAlreadyMigrated && it.cookiesFound.isEmpty() && marker.exists()) }

        // Only media token cookies: Local Storage is still searched.
        marker.delete()
        File(app.applicationInfo.dataDir, "sb_storagemigration_capacitor").delete()
        File(webViewDir, "Cookies").delete()
        writeCookies(Triple("example.com", "sb_media_token_a", "T1"))
        writeLocalStorageLog("000003.log", "STORE.session {\"sessionID\":\"ls-id\",\"hasUser\":true}", 1_000_000)
        // A media token cookie alone does not count as a session cookie, so the session ID comes
        // from Local Storage.
        restartApp().let { assertTrue(!it.sessionCookieIsFound && it.sessionId == "ls-id") }

        // Nothing found: the marker is written when the activity starts.
        webViewDir.deleteRecursively()
        assertNull(restartApp().sessionId)
        launchMainActivity()
        assertTrue(marker.exists())
    }

    @Test
    fun uploadsTheMigrationLogsOnceWhenDone() {
        // The extractor that App built is expected to read this upload URL from
        // capacitor.config.json.
        assertEquals("http://127.0.0.1:8089/migration-logs", app.sessionExtractor.migrationRemoteLogger?.apiUrl)
        writeLocalStorageLog("000003.log", "STORE.session {\"sessionID\":\"ls-id\",\"hasUser\":true}", 1_000_000)
        // Replaced by an extractor that uploads to the local server, so the POST can be inspected.
        app.sessionExtractor = SessionExtractor(
            app.applicationInfo.dataDir, app.filesDir, "agent", RemoteLogger("Session migration", "$receiverUrl/logs")
        ).apply { start() }

        launchMainActivity()

        // Waits up to ten seconds for the first POST body that the server records.
        val upload = JSONObject(waitFor { synchronized(posts) { posts.firstOrNull() } })
        assertEquals("Session migration", upload.getString("msg"))
        val payload = upload.getJSONObject("payload")
        assertTrue(payload.getJSONArray("logs").toString().contains("Selected a sessionId: true"))
        assertTrue(payload.getJSONArray("files").getJSONObject(0).getString("path").endsWith("000003.log"))
        // The upload may say that a session ID was selected, but it must not contain the ID
        // itself.
        assertFalse(payload.toString().contains("ls-id"))
        // Waits briefly so that a second upload, if there were one, would arrive before the count
        // is checked.
        Thread.sleep(200)
        assertEquals(1, posts.size)

        // A refused upload reports failure to its listener.
        @Suppress("DEPRECATION")
        assertFalse(UploadLogsTask("$receiverUrl/fail").execute("{}").get(10, TimeUnit.SECONDS))
    }
}
