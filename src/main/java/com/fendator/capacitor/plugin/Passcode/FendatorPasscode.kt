/*
 * An empty Capacitor plugin registered under the name FendatorPasscode.
 */
package com.fendator.capacitor.plugin.Passcode

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPasscode")
class FendatorPasscode : Plugin()
