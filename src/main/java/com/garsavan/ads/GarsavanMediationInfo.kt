package com.garsavan.ads

/**
 * The mediation the SDK works with.
 *
 * @property mediationType The mediation platform.
 * @property key The mediation SDK key (AppLovin SDK key or LevelPlay app key).
 * @property extraInformation Optional extra information.
 */
data class GarsavanMediationInfo(
    val mediationType: GarsavanMediationType,
    val key: String,
    val extraInformation: Map<String, String> = emptyMap(),
) {
    /**
     * Supported mediation platforms.
     *
     * @property mediatorName The mediator name sent with ad events.
     */
    enum class GarsavanMediationType(val mediatorName: String) {
        /** AppLovin MAX. */
        MAX("max"),

        /** Unity LevelPlay. */
        LevelPlay("levelplay"),
    }
}
