/*
 * Splits a dotted AppLovin version string into major, minor and micro numbers and compares it with
 * a required version.
 */
package com.garsavan.ads.adapter.applovin

internal data class ApplovinVersionParser(private val applovinVersion: String) {
    private val versionParts = applovinVersion.split(".")
    /**
     * Missing or non-numeric parts count as 0, so 13.2 reads as 13.2.0.
     */
    val major = versionParts.getOrNull(0)?.toIntOrNull() ?: 0
    val minor = versionParts.getOrNull(1)?.toIntOrNull() ?: 0
    val micro = versionParts.getOrNull(2)?.toIntOrNull() ?: 0
    fun isVersionAtLeast(major: Int, minor: Int = 0, micro: Int = 0): Boolean {
        return when {
            this.major > major -> true
            this.major < major -> false
            this.minor > minor -> true
            this.minor < minor -> false
            else -> this.micro >= micro
        }
    }
}
