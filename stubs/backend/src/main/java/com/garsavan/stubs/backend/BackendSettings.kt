// Stand-in replacement of the Garsavan backend for local runs and tests: not the real server.
// This file holds the settings it serves (stubs/backend/settings.json) and the user-group split.
package com.garsavan.stubs.backend

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Formats, by their wire key in `/fetchStrategy` settings and ad units and in `adUnitsRegistered`. */
val FORMAT_KEYS = listOf("interstitial", "rewarded", "banner", "mrec", "appOpen")

/** The whole settings file: one [AppSettings] per app id. */
@Serializable
data class BackendSettings(val apps: Map<String, AppSettings> = emptyMap()) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Parses settings JSON; fails on an unknown format key so a typo is not served silently. */
        fun parse(text: String): BackendSettings {
            val settings = json.decodeFromString(serializer(), text)
            settings.apps.forEach { (appId, app) ->
                val unknown = app.formats.keys - FORMAT_KEYS.toSet()
                require(unknown.isEmpty()) { "app $appId: unknown format(s) $unknown, expected one of $FORMAT_KEYS" }
                require(app.holdoutShare in 0.0..1.0) { "app $appId: holdoutShare must be within 0..1" }
            }
            return settings
        }

        fun load(file: File): BackendSettings = parse(file.readText())
    }
}

/**
 * One app: its API key (`X-API-KEY`), the share of users put in the holdout group (0..1),
 * the mediation settings returned by `/init` and the ad units and settings per format.
 */
@Serializable
data class AppSettings(
    val apiKey: String,
    val holdoutShare: Double = 0.0,
    val applovin: MediationSettings? = null,
    val levelplay: MediationSettings? = null,
    val formats: Map<String, FormatSettings> = emptyMap(),
) {
    /** Bucket 0..9999 of [userId] for this app: a stable SHA-256 hash of `appId:userId`. */
    fun bucketOf(appId: String, userId: String): Int {
        val digest = MessageDigest.getInstance("SHA-256").digest("$appId:$userId".toByteArray())
        val value = ((digest[0].toLong() and 0xff) shl 24) or ((digest[1].toLong() and 0xff) shl 16) or
            ((digest[2].toLong() and 0xff) shl 8) or (digest[3].toLong() and 0xff)
        return (value % BUCKETS).toInt()
    }

    /** A user is in the holdout group when their bucket falls below `holdoutShare * 10000`. */
    fun isHoldout(appId: String, userId: String): Boolean =
        bucketOf(appId, userId) < holdoutThreshold()

    fun holdoutThreshold(): Int = Math.round(holdoutShare * BUCKETS).toInt()

    companion object {
        const val BUCKETS = 10_000L
    }
}

/** Mediation settings of `/init` (`applovin` / `levelplay`); the key is only sent for AppLovin MAX. */
@Serializable
data class MediationSettings(
    val autoRetryHighCpm: Boolean = false,
    val backToBackHighCpm: Boolean = false,
    val overrideBidFloorKey: String? = null,
)

/** Settings of one format (cooldown, low-CPM share, RV/inter swap) and its ad units. */
@Serializable
data class FormatSettings(
    val cooldownSeconds: Int? = null,
    val lowCpmShowPercentage: Float? = null,
    val swapRvInter: Boolean? = null,
    val adUnits: List<AdUnitSettings> = emptyList(),
)

/**
 * One ad unit: `mediator` (`applovin` or `levelplay`) goes to `/init`'s `adUnitsRegistered`,
 * the rest to `/fetchStrategy`'s ad units; `isFallback` is sent to both.
 */
@Serializable
data class AdUnitSettings(
    val adUnitId: String,
    val mediator: String = "applovin",
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val isFallback: Boolean = false,
    val inCooldownGroup: Boolean = false,
    val timeoutSecs: Long? = null,
)
