package com.garsavan

/**
 * Configuration passed to [GarsavanSdk.initialize].
 *
 * @property apiKey The Garsavan API key; must not be empty.
 * @property appId The Garsavan app id; must not be empty.
 * @property internalUserId Optional id of the user in the app's own system.
 * @property parameters Optional extra init parameters, e.g. `"customDomain"`.
 */
data class GarsavanInitConfig @JvmOverloads constructor(
    val apiKey: String,
    val appId: String,
    val internalUserId: String? = null,
    val parameters: Map<String, String>? = null,
)
