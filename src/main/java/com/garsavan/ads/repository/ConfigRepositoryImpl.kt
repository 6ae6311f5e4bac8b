/*
 * Builds backend requests from the user ID, SDK version, time zone and locale, and sends them
 * through ConfigApiClient. initializeGarsavan sends an "init" ad unit request and then fetches the
 * ads configuration. fetchAdUnitIds sends a per-format request that carries the current country
 * code. getAdsConfiguration writes the two shared properties as a side effect, so readers see
 * values from the most recent successful fetch.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.backend.ConfigApiClient
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.Ads
import com.garsavan.ads.backend.model.AdsConfigurationRequest
import com.garsavan.ads.backend.model.AdsConfigurationResponse
import com.garsavan.ads.backend.model.AppStoreType
import com.garsavan.ads.backend.model.ApplovinAd
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.DeviceInfo
import com.garsavan.ads.service.CountryCodeProvider
import com.garsavan.ads.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone

/**
 * Repository class responsible for fetching ad unit IDs from the Garsavan backend.
 *
 * This class interacts with the [ConfigApiClient] to send requests to the Garsavan backend and handle
 * the response. If the request is successful, it returns a list of ad unit IDs. If the request
 * fails, it returns a [Result.failure] with the exception.
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val countryCodeProvider: CountryCodeProvider,
    private val userId: String,
    private val version: String,
    private val timeZone: TimeZone,
    private val locale: Locale,
) : ConfigRepository {

    /**
     * Null until a configuration fetch succeeds, and set back to null if a later successful
     * response has no adsConfiguration or adFormats.
     */
    override var adFormats: AdFormats? = null
        private set

    /**
     * False at start. It keeps its last value when a response has no feature flags.
     */
    override var REWARDED_INTERSTITIAL_FALLBACK_ENABLED: Boolean = false

    override suspend fun initializeGarsavan(): Result<AdUnitsResponse> {
        // The startup request uses an empty country code and the literal request ID "init".
        val request = createRequest(GarsavanAdFormatType.INTER, "", "init")

        val response = configApiClient
            .sendRequest(configRequest = request)
            .getOrElse { return Result.failure(it) }

        // Runs only after the ad unit request succeeds, and its result is ignored. A configuration
        // failure is only logged, so initialization still returns success.
        getAdsConfiguration() // Fetch ads configuration

        return Result.success(response.adunitsApplovin)
    }

    override suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String,
    ): Result<List<AdUnit>> {
        val request = createRequest(
            adFormatType = adFormatType,
            countryCode = countryCodeProvider(),
            requestId = requestId,
        )

        val response = configApiClient
            .sendRequest(configRequest = request)
            .getOrElse { return Result.failure(it) }

        // An empty ad unit list becomes a failure, so a success always holds at least one unit.
        return if (response.adunitsApplovin.adUnits.isNotEmpty()) {
            Result.success(response.adunitsApplovin.adUnits)
        } else {
            Result.failure(Exception("Garsavan backend did *not* return AdUnitIds"))
        }
    }

    override suspend fun getAdsConfiguration(): Result<AdsConfigurationResponse> {
        // Uses the same DeviceInfo fields as createRequest. storeId carries the time zone ID, for
        // example "Europe/Berlin".
        val request = AdsConfigurationRequest(
            userId = userId,
            deviceInfo = DeviceInfo(
                storeType = AppStoreType.GooglePlayStore,
                storeId = timeZone.id,
                locale = locale.toLanguageTag(),
                sdkVersion = version,
            )
        )

        val result = configApiClient.fetchAdsConfiguration(request)
        // On both branches the original result is returned unchanged. Only the logging and
        // property updates differ.
        if (result.isSuccess) {
            val config = result.getOrThrow()
            // The flag is only overwritten when featureFlags is present.
            config.adsConfiguration?.featureFlags?.let {
                REWARDED_INTERSTITIAL_FALLBACK_ENABLED =
                    it.rewardedInterstitialFallbackEnabled
            }
            // Assigned unconditionally on success, so a response without formats clears any
            // earlier value.
            adFormats = config.adsConfiguration?.adFormats
            GarsavanLogger.info(TAG, "Fetched ads configuration: $config")
        } else {
            GarsavanLogger.error(
                TAG,
                "Failed to fetch ads configuration: ${result.exceptionOrNull()?.message}"
            )
        }
        return result
    }

    /**
     * adFormat is the enum constant's name, for example INTER gives "INTER". The platform is
     * always "android".
     */
    private fun createRequest(
        adFormatType: GarsavanAdFormatType,
        countryCode: String,
        requestId: String,
    ) = ConfigRequest(
        userId = userId,
        deviceInfo = DeviceInfo(
            storeType = AppStoreType.GooglePlayStore,
            storeId = timeZone.id,
            locale = locale.toLanguageTag(),
            sdkVersion = version,
        ),
        ads = Ads(
            ApplovinAd(
                adFormat = adFormatType.name,
                countryIsoCode = countryCode,
                platform = "android",
                requestId = requestId,
            ),
        )
    )

    /**
     * Returns fixed placeholder units per format, each built with 120 as its second argument, and
     * logs a warning each time it is called.
     */
    private fun getDebugAdUnits(
        adFormatType: GarsavanAdFormatType,
    ): List<AdUnit> {
        val debugAdUnits = when (adFormatType) {
            GarsavanAdFormatType.INTER ->
                listOf(AdUnit("DEBUG_INTER_AD_UNIT_ID_1", 120), AdUnit("DEBUG_INTER_AD_UNIT_ID_2", 120))
            GarsavanAdFormatType.REWARD ->
                listOf(AdUnit("DEBUG_REWARD_AD_UNIT_ID_1", 120), AdUnit("DEBUG_REWARD_AD_UNIT_ID_2", 120))
            GarsavanAdFormatType.BANNER -> listOf(AdUnit("DEBUG_BANNER_AD_UNIT_ID", 120))
            GarsavanAdFormatType.MREC -> TODO()
        }

        GarsavanLogger.warn(TAG, "Using DEBUG ad units")

        return debugAdUnits
    }

    companion object {
        private const val TAG = "ConfigRepository"
    }
}
