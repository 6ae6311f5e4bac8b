/*
 * Holds the optional per-format ad configurations decoded from JSON keys such as app_open, and
 * prints them as an indented block.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a JSON object that lacks a format's key still decodes and that
 * format stays null.
 */
@Serializable
internal data class AdFormats(
    @SerialName("interstitial") val interstitial: AdFormatConfig? = null,
    @SerialName("rewarded") val rewarded: AdFormatConfig? = null,
    @SerialName("banner") val banner: AdFormatConfig? = null,
    @SerialName("app_open") val appOpen: AdFormatConfig? = null,
    @SerialName("mrec") val mrec: AdFormatConfig? = null,
) {
    /**
     * trimMargin removes each line's text up to and including the bar but keeps the four spaces
     * after it, so the block stays indented. A missing format prints as null.
     */
    override fun toString(): String = """
        |    {
        |      interstitial: ${interstitial?.toString() ?: "null"},
        |      rewarded: ${rewarded?.toString() ?: "null"},
        |      banner: ${banner?.toString() ?: "null"},
        |      appOpen: ${appOpen?.toString() ?: "null"},
        |      mrec: ${mrec?.toString() ?: "null"}
        |    }
        """.trimMargin()
}
