/*
 * An empty Capacitor plugin registered under the name FendatorVideo.
 */
package com.fendator.capacitor.plugin.Video

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorVideo")
class FendatorVideo : Plugin()
