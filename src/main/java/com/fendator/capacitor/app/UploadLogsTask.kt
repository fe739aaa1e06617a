/*
 * Sends migration logs as a JSON POST on an AsyncTask, counting only a 2xx response as success,
 * and hands the outcome to an optional listener that logs it.
 */
package com.fendator.capacitor.app

import android.os.AsyncTask
import com.getcapacitor.Logger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs a JSON string to apiUrl off the main thread; the listener hears the outcome on the main
 * thread.
 */
@Suppress("DEPRECATION")
class UploadLogsTask(private val apiUrl: String) : AsyncTask<String, Void, Boolean>() {

    /**
     * While this is null, the outcome of the upload is not reported.
     */
    var listener: UploadLogsCompletionListener? = null

    /**
     * Only the first vararg string is sent; any status outside 200..299, and any IOException,
     * gives false.
     */
    override fun doInBackground(vararg json: String): Boolean = try {
        val connection = URL(apiUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(json[0].toByteArray()) }
        val code = connection.responseCode
        connection.disconnect()
        code in 200..299
    } catch (e: IOException) {
        Logger.error("Uploading the logs failed", e)
        false
    }

    override fun onPostExecute(didSucceed: Boolean) {
        listener?.onUploadFinished(didSucceed)
    }
}

/**
 * Logs the outcome, at debug level on success and at error level otherwise.
 */
class UploadLogsCompletionListener {
    fun onUploadFinished(didSucceed: Boolean) {
        if (didSucceed) Logger.debug("Migration logs uploaded.") else Logger.error("Migration logs were not uploaded.")
    }
}
