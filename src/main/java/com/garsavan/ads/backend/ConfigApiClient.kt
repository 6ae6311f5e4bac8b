/*
 * Posts requests to one per-app config endpoint, authenticated by an API key header, and wraps
 * each reply in a Result. Both suspend methods switch to an IO dispatcher and build the same
 * request with the inherited client and contentType. They differ only in the "keys" query value
 * and in how the body is parsed. Any thrown exception goes through handleApiException, and its
 * return value becomes the method's result.
 */
package com.garsavan.ads.backend

import androidx.annotation.VisibleForTesting
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.AdsConfigurationRequest
import com.garsavan.ads.backend.model.AdsConfigurationResponse
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.ConfigResponse
import com.garsavan.ads.backend.model.ConfigServiceResponse
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import kotlinx.coroutines.withContext

internal class ConfigApiClient(
    private val apiKey: String,
    appId: String,
    baseEndpoint: String,
) : BaseApiClient() {
    /**
     * Built once at construction: baseEndpoint "base" and appId "42" give
     * "base/configs/v1/apps/42". A baseEndpoint ending in a slash would produce a double slash.
     */
    private val url = "$baseEndpoint/configs/v1/apps/$appId"

    companion object {
        @VisibleForTesting
        internal const val API_KEY_HEADER = "X-API-KEY"
        private const val TAG = "ConfigApiClient"
        /**
         * Value of the "keys" query parameter for sendRequest; it selects which document the
         * service returns.
         */
        private const val DEFAULT_KEYS = "adunits_applovin"
        /**
         * "keys" value for fetchAdsConfiguration; it hits the same url but asks for a different
         * document.
         */
        private const val KEYS_ADS_CONFIGURATION = "ads_configuration"

        // Demo interstitial config (3 test AppLovin ad units)
        private val TEST_INTERSTITIAL_CONFIG_RESPONSE = ConfigResponse(
            adUnitsResponse = AdUnitsResponse(
                adUnits = listOf(
                    AdUnit(id = "YOUR_AD_UNIT_ID_1", bidFloorPrice = 35000),
                    AdUnit(id = "YOUR_AD_UNIT_ID_2", bidFloorPrice = 35000),
                    AdUnit(id = "YOUR_AD_UNIT_ID_3", bidFloorPrice = 35000)
                ),
                enableInterstitialAds = false
            )
        )
    }

    /**
     * Sends a POST request to the Config API endpoint.
     * Returns [Result.success] with a [ConfigResponse] on success,
     * or [Result.failure] with details about the error.
     */
    suspend fun sendRequest(
        configRequest: ConfigRequest
    ): Result<ConfigResponse> = withContext(DispatcherProvider().io) {
        // Logs the whole request body through toString.
        GarsavanLogger.info(TAG, "Sending request with body:\n$configRequest")

        try {
            val httpResponse: HttpResponse = client
                .post(url) {
                    parameter("keys", DEFAULT_KEYS)
                    // The qualified name picks the class's inherited property; an unqualified
                    // contentType here would refer to the request builder's own function.
                    contentType(this@ConfigApiClient.contentType)
                    header(API_KEY_HEADER, apiKey)
                    setBody(configRequest)
                }

            val responseBodyString = httpResponse.bodyAsText()

            // Manual decoding with the inherited json, so a malformed body throws and is caught
            // below instead of returning success.
            val internalResponse = json.decodeFromString<ConfigServiceResponse>(responseBodyString)

            // A body that parses but lacks the AdUnits key still fails, and it fails through a
            // Result rather than an exception.
            if (internalResponse.adunitsApplovin != null) {
                Result.success(ConfigResponse(internalResponse.adunitsApplovin))
            } else {
                // A response without the bid floors document means that the application is
                // not correctly configured in the Garsavan platform.
                GarsavanLogger.error(
                    TAG,
                    "Empty Applovin bid floors key. Is the application configured correctly in the" +
                            " Garsavan platform?"
                )
                Result.failure(Exception("Empty Applovin bid floors config key"))

            }

        } catch (e: Exception) {
            // Whatever handleApiException returns becomes the value of the try expression and so
            // the method's Result.
            handleApiException(e, TAG)
        }
    }

    /**
     * Fetches the ads configuration from the backend.
     * 
     * @param adsConfigurationRequest The request sent as the body of the POST request
     * @return [Result.success] with [AdsConfigurationResponse],
     *         or [Result.failure] with error details
     */
    suspend fun fetchAdsConfiguration(
        adsConfigurationRequest: AdsConfigurationRequest
    ): Result<AdsConfigurationResponse> = withContext(DispatcherProvider().io) {
        GarsavanLogger.info(TAG, "Fetching ads configuration from $url")

        try {
            val httpResponse: HttpResponse = client
                .post(url) {
                    parameter("keys", KEYS_ADS_CONFIGURATION)
                    contentType(this@ConfigApiClient.contentType)
                    header(API_KEY_HEADER, apiKey)
                    setBody(adsConfigurationRequest)
                }

            // Parsed by the client's own deserialization rather than the inherited json, so
            // decoding settings can differ from sendRequest.
            val adsConfigurationResponse = httpResponse.body<AdsConfigurationResponse>()
            Result.success(adsConfigurationResponse)
        } catch (e: Exception) {
            // Shares the same exception handling as sendRequest, tagged with the same TAG.
            handleApiException(e, TAG)
        }
    }
}
