package com.garsavan.internal.initialization

import com.garsavan.internal.util.GarsavanLogger

/**
 * Centralises environment-specific constants: the gateway URL and the Axiom dataset and token
 * for each environment.
 */
internal enum class ProdOrDevEnvironment(
    private val url: String,
    val axiomDataset: String,
    val axiomToken: String,
) {
    PROD("https://api-gateway.prod.example", "garsavan-prod-eu-services", "AXIOM_PROD_TOKEN_PLACEHOLDER"),
    DEV("https://api-gateway.dev.example", "garsavan-dev-services", "AXIOM_DEV_TOKEN_PLACEHOLDER"),
    ;

    fun provide(appId: String): String =
        resolve(appId).url

    companion object {
        private const val TAG = "ProdOrDevEnvironment"

        /**
         * Shared by both environments; only the dataset and token differ.
         */
        const val AXIOM_URL = "https://eu-central-1.aws.edge.axiom.co"

        // One specific app id is routed to the dev environment.
        fun resolve(appId: String): ProdOrDevEnvironment {
            // Exact, case-sensitive match; every other app id, including an empty one, selects
            // PROD.
            return if (appId == "sample-dev-account") {
                GarsavanLogger.warn(TAG, "Detected account $appId, using dev environment")
                DEV
            } else {
                PROD
            }
        }
    }
}
