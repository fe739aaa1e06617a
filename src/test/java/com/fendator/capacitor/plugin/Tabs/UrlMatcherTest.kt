/*
 * Checks that UrlMatcher treats * and (.*) alike, as a match over the whole URL, keeps dots and
 * question marks literal, and never matches once its pattern is null.
 */
package com.fendator.capacitor.plugin.Tabs

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlMatcherTest {
    @Test
    fun wildcardsMatchTheWholeUrl() {
        val urls = listOf("https://fendator.com/tabs/home", "https://fendator.com/tabs/", "https://other.com/tabs/home")
        val star = UrlMatcher("https://fendator.com/tabs/*")
        val group = UrlMatcher("https://fendator.com/tabs/(.*)")

        assertTrue(urls.all { star.matches(it) == group.matches(it) })
        assertTrue(star.matches(urls[0]) && star.matches(urls[1]))
        assertFalse(star.matches(urls[2]))
        // A pattern without a wildcard must equal the whole URL, so a matching prefix alone is not
        // enough.
        assertFalse(UrlMatcher("https://fendator.com/tabs").matches(urls[0]))
    }

    @Test
    fun dotsAndQuestionMarksAreLiteral() {
        val matcher = UrlMatcher("https://fendator.com/tabs?id=*")
        assertTrue(matcher.matches("https://fendator.com/tabs?id=7"))
        assertFalse(matcher.matches("https://fendatorXcom/tabs?id=7"))
    }

    @Test
    fun nullPatternNeverMatches() {
        assertFalse(UrlMatcher().matches(""))
        assertFalse(UrlMatcher("https://a.com/*").apply { setPattern(null) }.matches("https://a.com/x"))
    }
}
