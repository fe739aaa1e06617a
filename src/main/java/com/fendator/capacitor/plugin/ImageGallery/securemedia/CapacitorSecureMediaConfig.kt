package com.fendator.capacitor.plugin.ImageGallery.securemedia

import com.getcapacitor.CapConfig

/** The secure media settings of capacitor.config.json (plugins.FendatorImageGallery). */
class CapacitorSecureMediaConfig(config: CapConfig) {
    /**
     * Empty when the plugin configuration sets no backendUrl.
     */
    val backendUrl: String =
        config.getPluginConfiguration("FendatorImageGallery").getString("backendUrl", "")
}
