/*
 * Picks the API gateway base URL from an app ID, logging a warning whenever the dev gateway is
 * chosen.
 */
package com.garsavan.ads.initialization

import com.garsavan.ads.util.GarsavanLogger

enum class ProdOrDevEnvironment(private val url: String) {
    PROD("https://api-gateway.prod.vendor.example"),
    DEV("https://api-gateway.dev.vendor.example");

    /**
     * The result depends only on appId, not on which constant it is called on: one fixed account
     * ID gives the dev URL, and every other ID gives the prod URL.
     */
    fun provide(appId: String) = when (appId) {
        "tominator" -> {
            GarsavanLogger.warn(TAG, "Detected account $appId, using dev environment")
            DEV.url
        }
        else -> PROD.url
    }

    companion object {
        private const val TAG = "ProdOrDevEnvironment"
    }
}
