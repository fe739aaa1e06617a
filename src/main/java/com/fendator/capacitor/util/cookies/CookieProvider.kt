package com.fendator.capacitor.util.cookies

import android.webkit.CookieManager

object CookieProvider {
    /**
     * Any cookie whose name starts with this matches, and the first match wins. For example,
     * sb_media_token_a=T1 gives T1.
     */
    private const val SECURE_MEDIA_TOKEN_PREFIX = "sb_media_token_"

    /** The value of the secure media token cookie that the WebView holds for url, or "". */
    fun getSecureMediaToken(url: String): String =
        CookieManager.getInstance().getCookie(url)
            ?.split(";")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith(SECURE_MEDIA_TOKEN_PREFIX) }
            ?.substringAfter("=")
            ?: ""
}
