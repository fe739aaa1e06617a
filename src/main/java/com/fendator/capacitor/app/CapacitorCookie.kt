package com.fendator.capacitor.app

import java.io.File

/**
 * A cookie of the old WebView's `Cookies` database; a host key with a leading dot is a domain
 * cookie.
 */
class CapacitorCookie(hostKey: String, val name: String, private val value: String) {

    private val domain: String? = if (hostKey.startsWith(".")) hostKey else null

    val host: String = "https://${hostKey.removePrefix(".")}"

    /**
     * For example "sid=S1; path=/; domain=.example.com"; only a domain cookie gets the domain
     * part.
     */
    fun getCookieString(): String =
        "$name=$value; path=/" + (domain?.let { "; domain=$it" } ?: "")

    override fun toString() = "$name@$host"
}

fun File.cookiesFile(): Boolean = isFile && name == "Cookies"

fun File.localStorageFolderFilter(): Boolean = isDirectory && name == "Local Storage"

fun File.localStorageFolderPath(): String = absolutePath
