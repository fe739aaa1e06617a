/*
 * An empty Capacitor plugin registered under the name FendatorTabs.
 */
package com.fendator.capacitor.plugin.Tabs

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorTabs")
class FendatorTabs : Plugin()
