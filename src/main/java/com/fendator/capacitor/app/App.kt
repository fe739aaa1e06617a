/*
 * Builds the app-wide session extractor when the process starts, from the app's data folder, its
 * files folder and the default WebView user agent, then starts it.
 */
package com.fendator.capacitor.app

import android.app.Application
import android.webkit.WebSettings
import com.getcapacitor.CapConfig

class App : Application() {

    lateinit var sessionExtractor: SessionExtractor

    override fun onCreate() {
        super.onCreate()

        // The upload URL of the migration logs is a setting in capacitor.config.json.
        @Suppress("DEPRECATION")
        val logUploadUrl = CapConfig.loadDefault(this).getString("migrationLogUploadUrl")

        // A remote logger is made only when the config names an upload URL; otherwise null is
        // passed.
        sessionExtractor = SessionExtractor(
            applicationInfo.dataDir,
            filesDir,
            WebSettings.getDefaultUserAgent(this),
            logUploadUrl?.let { RemoteLogger("Session migration", it) },
        )
        sessionExtractor.start()
    }
}
