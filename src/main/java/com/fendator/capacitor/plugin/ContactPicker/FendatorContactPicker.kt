/*
 * An empty Capacitor plugin registered under the name FendatorContactPicker.
 */
package com.fendator.capacitor.plugin.ContactPicker

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorContactPicker")
class FendatorContactPicker : Plugin()
