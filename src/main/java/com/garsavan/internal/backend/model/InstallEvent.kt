/*
 * Defines a serializable install event that adds an app version to the shared CoreEvent fields.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The serial name "install" is the type tag for this class in polymorphic JSON.
 */
@Serializable
@SerialName("install")
internal data class InstallEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val appVersion: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {

    /**
     * EncodeDefault makes the JSON always include eventType, which would otherwise be left out
     * because it keeps its default value.
     */
    @EncodeDefault
    override val eventType: String = "install"
}
