/*
 * Collects log lines and file metadata in memory, then sends them as one JSON object, together
 * with device and app details, to apiUrl through UploadLogsTask. Lines and files are kept in the
 * order they were added and are never cleared here, so each upload sends everything logged so far.
 */
package com.fendator.capacitor.app

import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RemoteLogger(
    val title: String,
    val apiUrl: String
) {

    private var logLines: JSONArray = JSONArray()
    private var logFiles: JSONArray = JSONArray()

    fun logMessage(message: String) {
        logLines.put(message)
    }

    @Throws(JSONException::class)
    fun logFile(file: File) {
        logFiles.put(
            JSONObject().apply {
                // For a missing file, length and lastModified both return 0, which gives a size of
                // 0 and the epoch as the date. creationDate actually holds the last-modified time.
                put("path", file.absolutePath)
                // Only the size is sent: the content holds session data.
                put("size", file.length())
                put("creationDate", Date(file.lastModified()).toString())
            }
        )
    }

    fun uploadLogs() {

        val logData = JSONObject().apply {

            put("os", "android")
            // This gives a value such as "33 - (Android 13)", and model gives manufacturer and
            // model in the same form.
            put("version", "${android.os.Build.VERSION.SDK_INT} - (Android ${android.os.Build.VERSION.RELEASE})")
            put("model", "${android.os.Build.MANUFACTURER} - (${android.os.Build.MODEL})")

            val versionCode = "2022020360"

            put("appVersion", versionCode)
            put("msg", title)
            put(
                "payload",
                JSONObject().apply {
                    put("logs", logLines)
                    put("files", logFiles)
                }
            )
        }

        val uploadTask = UploadLogsTask(apiUrl).apply {
            listener = UploadLogsCompletionListener()
        }

        // The whole object is serialized and passed to execute as a single string.
        uploadTask.execute(logData.toString())
    }
}
