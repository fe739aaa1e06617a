package com.fendator.capacitor.plugin.ImageGallery.securemedia

/** Holds what secure media requests authenticate with, as the last gallery call set it up. */
object SecureMediaTokenRepository {
    var config: CapacitorSecureMediaConfig? = null
        private set
    var csrfToken: String? = null
        private set
    var token: String? = null
        private set

    /**
     * Replaces all three values together, so they always come from the same call.
     */
    fun setup(config: CapacitorSecureMediaConfig, csrfToken: String, token: String) {
        this.config = config
        this.csrfToken = csrfToken
        this.token = token
    }
}
