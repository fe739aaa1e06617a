package com.fendator.capacitor.plugin.Tabs

class UrlMatcher(pattern: String? = null) {
    private var pattern: String? = pattern

    init {
        setPattern(pattern)
    }

    // Normalizes existing "(.*)" groups to "*", then quotes the literal parts and turns every "*"
    // wildcard into a "(.*)" group
    fun setPattern(pattern: String?) {
        // Normalizing first keeps "(.*)" from becoming "(.(.*))"; "a(.*)" and "a*" both end as
        // "a(.*)".
        this.pattern = pattern?.replace("(.*)", "*")
        this.pattern = this.pattern?.split("*")?.joinToString("(.*)") { Regex.escape(it) }
    }

    fun matches(url: String): Boolean {
        return pattern?.let {
            val regex = Regex(it)
            // The whole URL must match. A null pattern never matches.
            regex.matches(url)
        } ?: false
    }
}
