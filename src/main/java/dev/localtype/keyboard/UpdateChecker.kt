/*
 * Fetches a small JSON file of release metadata so its version code can be compared with the
 * installed one; any failure along the way is treated as no update information.
 */
package dev.localtype.keyboard

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** A published release: its version code and the name shown for it. */
data class ReleaseInfo(val versionCode: Int, val versionName: String) {
    /**
     * Compares an Int code with the installed Long: a release with code 2 is newer than an
     * installed 1, and equal codes are not newer.
     */
    fun isNewerThan(code: Long): Boolean = versionCode > code
}

/**
 * Reads the latest release's metadata, `{"versionCode": 2, "versionName": "1.1"}`, from
 * [source]/latest.json; the release page is [source] itself.
 */
object UpdateChecker {
    /** The release source; a setting, given as the `updates.url` system property. */
    @Volatile
    var source: String = System.getProperty("updates.url") ?: "https://updates.invalid/keyboard"

    /** The latest release, or null when the source can't be reached or read. */
    fun latest(): ReleaseInfo? = runCatching {
        // runCatching turns a bad address, a timeout, an HTTP error, malformed JSON or a missing
        // key into null.
        val connection = URL("$source/latest.json").openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            ReleaseInfo(json.getInt("versionCode"), json.getString("versionName"))
        } finally {
            // Runs whether or not reading succeeds.
            connection.disconnect()
        }
    }.getOrNull()

    private const val TIMEOUT_MS = 5000
}
