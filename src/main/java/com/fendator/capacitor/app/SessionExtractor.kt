/*
 * Finds an earlier WebView login session so it can be migrated. It checks two marker files, then
 * reads the WebView cookie SQLite database for cookies with allow-listed name prefixes. Only if no
 * "sid_" cookie turns up does it scan local-storage LevelDB .log files for a sessionID, keeping
 * the one from the most recently modified file. The caller runs start() and then reads sessionId,
 * isAlreadyMigrated and cookiesFound, and calls writeMigrationDoneMarker() separately so later
 * runs skip the work. Every debug line goes both to Logger and to the optional remote logger.
 */
package com.fendator.capacitor.app

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.getcapacitor.Logger
import java.io.File
import java.util.Date
import java.util.regex.Pattern

class SessionExtractor(
    val dataDirPath: String,
    val filesDir: File,
    val userAgent: String,
    val migrationRemoteLogger: RemoteLogger?,
) {
    // result properties
    var sessionId: String? = null
    /**
     * Starts as true and becomes false only in start() when neither marker file exists, so reading
     * it before start() gives true.
     */
    var isAlreadyMigrated: Boolean = true
    var cookiesFound: MutableList<CapacitorCookie> = mutableListOf()

    /**
     * True only when a collected cookie's name starts with "sid_". A lone "sb_media_token_" cookie
     * leaves it false, so start() still searches local storage.
     */
    var sessionCookieIsFound = false

    private val cookieNamePrefixAllowList = listOf("sid_", "sb_media_token_")

    private fun getMigrationMarkerFile() =
        File(filesDir.absolutePath + "/capacitor_session_migration_done")

    private fun getOldMigrationMarkerFile() =
        File("$dataDirPath/sb_storagemigration_capacitor")

    private fun getAppWebViewDataDir() =
        File("$dataDirPath/app_webview")

    /**
     * The new marker is checked first. The old marker only leads to writing the new one, so the
     * next start() returns at the first check.
     */
    fun start() {
        debug("dataDir path: ${dataDirPath}")
        debug("filesDir path: ${filesDir.absolutePath}")
        debug("userAgent is: $userAgent")

        if (getMigrationMarkerFile().exists()) {
            debug("Migration is already done. Skipping.")
            return
        } else if (getOldMigrationMarkerFile().exists()) {
            debug("Migration is already done with the old file. Skipping.")
            writeMigrationDoneMarker()
            return
        }

        isAlreadyMigrated = false
        parseAllExistingCookies()
        if (sessionCookieIsFound) {
            return
        }

        // Reached only without a "sid_" cookie, so sessionId stays null whenever the cookies
        // already hold the session.
        lookForSessionIdInLocalStorage()
    }

    /**
     * start() never calls this. The file holds a timestamp, but start() only checks that the file
     * exists.
     */
    fun writeMigrationDoneMarker() {
        val timestamp = Date().toString()
        getMigrationMarkerFile().writeText(timestamp)
        migrationRemoteLogger?.uploadLogs()
    }

    private fun parseAllExistingCookies() {
        debug("Looking for sessionId in cookies.")
        // walkBottomUp visits children before their parent, and firstOrNull stops at the first
        // file that passes cookiesFile(), so only one cookie database is read.
        val cookiesStore = getAppWebViewDataDir()
            .walkBottomUp()
            .filter { f -> f.cookiesFile() }
            .firstOrNull()

        if (cookiesStore == null) {
            debug("Cookie file not found.")
            return
        }

        debug("Cookie file found at $cookiesStore")

        try {
            // The database is opened read-only, and only SQLiteException is caught.
            val db =
                SQLiteDatabase.openDatabase(
                    cookiesStore.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY
                )

            val rs = db.rawQuery("SELECT host_key, name, value FROM cookies", null)

            if (!rs.moveToFirst()) {
                debug("There are no cookies to be migrated.")
                rs.close()
                db.close()
                return
            }

            while (!rs.isAfterLast) {
                // getColumnIndex returns -1 for a missing column, and rows are skipped unless all
                // three indexes are valid.
                val hostKeyIdx = rs.getColumnIndex("host_key")
                val nameIdx = rs.getColumnIndex("name")
                val valueIdx = rs.getColumnIndex("value")

                if (hostKeyIdx >= 0 && nameIdx >= 0 && valueIdx >= 0) {
                    val hostKey = rs.getString(hostKeyIdx)
                    val name = rs.getString(nameIdx)
                    val value = rs.getString(valueIdx)

                    if (!hostKey.isNullOrEmpty() && !name.isNullOrEmpty() && !value.isNullOrEmpty()) {
                        // Example: "sid_abc" and "sb_media_token_1" are kept, while "sid" and
                        // "session" are dropped.
                        if (cookieNamePrefixAllowList.any { name.startsWith(it) }) {
                            cookiesFound.add(CapacitorCookie(hostKey, name, value))
                        }
                    }
                }
                rs.moveToNext()
            }
            sessionCookieIsFound = cookiesFound.find { it.name.startsWith("sid_") } != null
            if (cookiesFound.count() > 0) {
                debug("Found these cookies: $cookiesFound")
            } else {
                debug("No cookies found.")
            }

            rs.close()
            db.close()
        } catch (e: SQLiteException) {
            debug("Exception during opening of cookies database: ${e.localizedMessage}")
        }
    }

    private fun lookForSessionIdInLocalStorage() {
        val sessionIdsFound = ArrayList<Pair<String, Long>>() // SessionId with its file's last modified date
        try {
            // An exception from any file ends the scan, but ids already collected from earlier
            // files are still used below.
            findLevelDBLogFiles().forEach { file ->
                val extractedSessionId = extractSessionIdFromFile(file)
                if (extractedSessionId != null) {
                    sessionIdsFound.add(Pair(extractedSessionId, file.lastModified()))
                }
            }
            debug("Found ${sessionIdsFound.count()} sessionIds.")
        } catch (e: Exception) {
            debug("Exception happened while looking for the session Id. ${e.localizedMessage}")
            e.printStackTrace()
        }

        // Keeps the id from the file with the latest lastModified. The strict comparison keeps the
        // earlier entry on ties, so [("a",100),("b",300),("c",300)] yields "b". An empty list
        // gives null.
        val extractedSessionIdWithLastModified = if (sessionIdsFound.isNotEmpty()) {
            var sessionWithLastModified = sessionIdsFound.first()
            var lastModified = sessionWithLastModified.second
            sessionIdsFound.drop(1).forEach {
                val currentLastModified = it.second
                if (lastModified < currentLastModified) {
                    lastModified = currentLastModified
                    sessionWithLastModified = it
                }
            }
            sessionWithLastModified
        } else {
            null
        }

        sessionId = extractedSessionIdWithLastModified?.first
        // Logs only whether an id was selected, not the id itself.
        debug("Selected a sessionId: ${sessionId != null}")
    }

    private fun findLevelDBLogFiles(): Array<File> {
        // Every path found here is logged and its .log files are passed to the remote logger, but
        // only the first path's files are returned.
        val allLocalStoragePathsFound = getAppWebViewDataDir()
            .walkTopDown()
            .filter { f -> f.localStorageFolderFilter() }
            .map { f -> f.localStorageFolderPath() }
            .toList()

        debug("allLocalStoragePathsFound: $allLocalStoragePathsFound")

        // Find the levelDB folder
        if (allLocalStoragePathsFound.isEmpty()) {
            debug("Unable to locate `Local Storage` folder")
            return arrayOf<File>()
        }

        allLocalStoragePathsFound.forEach { folderPath ->
            debug("Looking at LocalStorage at: ${folderPath}")

            val leveldbFolder = File("${folderPath}/leveldb")
            // listFiles returns null when the folder is missing or not a directory, and the empty
            // array keeps the loop going.
            val localStorageFiles = leveldbFolder.listFiles() ?: arrayOf<File>()
            debug("Files in leveldb: ${localStorageFiles.map { it.name }}")

            val levelDBFiles =
                leveldbFolder.listFiles { path -> path.name.endsWith(".log") }
                        ?: arrayOf<File>()
            levelDBFiles.forEach { migrationRemoteLogger?.logFile(it) }
            debug("Files with log extension: ${levelDBFiles.map { it.name }}")
            debug("Found ${levelDBFiles.count()} levelDB log files: ${levelDBFiles.contentToString()}")
        }

        val leveldbFolderPath = allLocalStoragePathsFound.first()
        return try {
            val leveldbFolder = File("${leveldbFolderPath}/leveldb")
            leveldbFolder.listFiles { path -> path.name.endsWith(".log") } ?: arrayOf<File>()
        } catch (e: Exception) {
            debug("Unable to locate levelDB log file in '$leveldbFolderPath': $e")
            arrayOf<File>()
        }
    }

    /* example of levelDB log content we are looking for:

      [(...),2]_file://
   0x00  STORE.globalVariables.googleAnalytics.contentAppID new content appID
   ...   STORE.globalVariables.googleAnalytics.customDimension new custom dimensions
   ...   SbActions.editing-enabled 2 bytes: {}
   ...   sessionActionCountStore.sessionActionCount 6 bytes: 1
   ...   STORE.session {"sessionID":"abcd-efgh-ijkl-mnop","hasUser":true,"userID":"qrst-uvwx-efgh,STORE.globalVariables.platform,
        "platform":"android"}
   ...   STORE.session STORE.appManager.isReady true]
   ...   STORE.bracketFor()

     ! We want to read only STORE.session, the blob right after it, the sessionID and hasUser property
   */

    private fun extractSessionIdFromFile(file: File): String? {
        // Reads the whole file into memory as UTF-8 text.
        val fileContent = file.readText()

        // The id stops at its closing quote; the log is append-only, so the last match is the newest.
        val matcher = Pattern.compile("sessionID\":\"([^\"]*)\",\"hasUser\":true").matcher(fileContent)

        // The id must be followed directly by ,"hasUser":true. With the sample above it captures
        // abcd-efgh-ijkl-mnop, while an entry whose hasUser is false yields nothing.
        if (!matcher.find()) {
            debug("No sessionId found in: ${file.absolutePath}")

            // Hmm, at least log the partial matches first
            val partialMatcher = Pattern.compile("sessionID\":\"(.*)\"").matcher(fileContent)
            if (partialMatcher.find()) {
                debug("Partial matcher found a match.")
            } else {
                debug("Partial matcher did not find anything.")
            }

            return null
        }

        var sessionId = matcher.group(1)
        while (matcher.find()) sessionId = matcher.group(1)

        debug("Found a sessionId in: ${file.absolutePath}")

        return sessionId
    }

    /**
     * Sends the same text to the Capacitor Logger and, when one is set, to the remote logger.
     */
    private fun debug(msg: String) {
        Logger.debug(msg)
        migrationRemoteLogger?.logMessage(msg)
    }
}
