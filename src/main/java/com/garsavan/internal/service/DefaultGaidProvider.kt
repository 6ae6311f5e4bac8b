package com.garsavan.internal.service

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Default implementation of GaidProvider using Google Play Services Advertising ID.
 * Retrieves the Google Advertising ID (GAID).
 */
class DefaultGaidProvider(context: Context) : GaidProvider {

    /**
     * Keeps only the application context, so an Activity passed in is not retained.
     */
    private val appContext = context.applicationContext

    /**
     * The Play Services lookup blocks, so it runs on the IO dispatcher rather than the caller's
     * thread.
     */
    override suspend fun getGaid(): String? = withContext(Dispatchers.IO) {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
            if (adInfo.isLimitAdTrackingEnabled) {
                // User has opted out of ad tracking.
                null
            } else {
                adInfo.id
            }
        } catch (e: Throwable) {
            // Any failure, exception or error, yields null.
            null
        }
    }
}
