/*
 * Describes the device for a config payload, with kotlinx.serialization mapping each property to a
 * key of the same name.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigDeviceInfo(
    @SerialName("timezone")
    val timezone: String,
    @SerialName("locale")
    val locale: String,
    @SerialName("garsavanNativeSdk")
    val garsavanNativeSdk: String,
    @SerialName("garsavanUnitySdk")
    val garsavanUnitySdk: String? = null,
    @SerialName("countryCode")
    val countryCode: String? = null,
    @SerialName("platform")
    val platform: String = "android"
)
