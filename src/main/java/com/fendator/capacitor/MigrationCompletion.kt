/*
 * Two callable completions, one for cookies and one for Local Storage; each writes the session
 * extractor's migration-done marker when invoked.
 */
package com.fendator.capacitor

import com.fendator.capacitor.app.SessionExtractor

class CookieMigrationCompletion(private val sessionExtractor: SessionExtractor) : () -> Unit {
    override fun invoke() = sessionExtractor.writeMigrationDoneMarker()
}

class LocalStorageMigrationCompletion(private val sessionExtractor: SessionExtractor) : () -> Unit {
    override fun invoke() = sessionExtractor.writeMigrationDoneMarker()
}
