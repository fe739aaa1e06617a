/*
 * An empty Capacitor plugin registered under the name FendatorDeepLink.
 */
package com.fendator.capacitor.plugin.DeepLink

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDeepLink")
class FendatorDeepLink : Plugin()
