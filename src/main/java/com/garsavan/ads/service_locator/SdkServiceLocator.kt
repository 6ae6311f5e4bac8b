/*
 * Holds process-wide singletons for the ads code. The context, both repositories and the ad rules
 * are lateinit, so each must be assigned before its first read; the request-id generator and time
 * provider are built lazily on first use.
 */
package com.garsavan.ads.service_locator

import android.annotation.SuppressLint
import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdRules
import com.garsavan.ads.service.RequestIdGenerator
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TimeProvider

@SuppressLint("StaticFieldLeak")
internal object SdkServiceLocator {
    lateinit var context: Context

    val requestIdGenerator: RequestIdGenerator by lazy { RequestIdGenerator() }

    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }

    lateinit var eventsRepository: EventsRepository
    lateinit var configRepository: ConfigRepository


    /**
     * Looked up from the stored context on every access, so context must be set first.
     */
    val applovinSdk get() = AppLovinSdk.getInstance(context)

    lateinit var adRules: AdRules

}
