/*
 * An empty Capacitor plugin registered under the name FendatorPdfViewer.
 */
package com.fendator.capacitor.plugin.PdfViewer

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorPdfViewer")
class FendatorPdfViewer : Plugin()
