package com.garsavan.ads.internal

import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.util.GarsavanLogger

import kotlinx.coroutines.launch

/**
 * Completes SDK initialization. Runs in the background coroutine launched from [GarsavanAdsImpl.init].
 *
 * Steps:
 * 1. If [configResult] carries mediation settings + registered ad units, hand them to the
 *    mediation adapter.
 * 2. Initialize the installed mediation SDK via [mediationInitializer].
 * 3. If initialization succeeds, kick a background refresh of the config cache.
 *
 * Errors from mediation initialization short-circuit the refresh and log.
 */
internal suspend fun GarsavanAdsImpl.finishSdkInit(configResult: Result<ConfigInitResult>, userId: String) {
    // A failed config only skips adapter setup; mediation SDK initialization still runs.
    if (configResult.isSuccess) {
        // Non-null because isSuccess was checked just above.
        val config = configResult.getOrNull()!!
        val settings = config.mediationSettings
        val allUnits = config.registeredAdUnits
        if (settings != null && allUnits != null) {
            fullscreenAdapter.configureMediationSettings(settings, allUnits)
        }
    }

    val initResult = mediationInitializer.initializeSdk(mediationInfo.key, userId)
    initResult.exceptionOrNull()?.let { error ->
        GarsavanLogger.error("GarsavanAds", "${mediationInfo.mediationType} SDK initialization failed: ${error.message}")
        // Returning here also skips the config cache refresh.
        return
    }

    // Launched, not awaited, so this function returns before the refresh finishes.
    scope.launch {
        configRepository.refreshCache()
    }
}
