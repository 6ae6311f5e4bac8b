/*
 * Holds one immutable snapshot of app and SDK versions, platform, OS, device, locale, timezone,
 * country, gaid and session counts as a value that can be serialized.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer keys each field by its property name, so renaming a property changes
 * the encoded form; no property has a default, so every one must be supplied.
 */
@Serializable
internal data class EnvironmentAttributes (
    val appVersion : String,
    val garsavanNativeSdk: String,
    val garsavanUnitySdk : String?,
    val platform: String,
    val osVersion : String,
    val buildNumber : String,
    val deviceModel : String,
    val deviceManufacturer : String?,
    val deviceType : String,
    val deviceMemory : Long,
    val locale : String,
    val localTimezone : String,
    val country : String?,
    val gaid : String?,
    val storeCountry : String?,
    val sessionCount : Long,
    val lastSessionLength : Long,
)
