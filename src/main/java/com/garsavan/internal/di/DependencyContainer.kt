package com.garsavan.internal.di

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanPrivacySettings
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.GarsavanAdsInternal
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.adapter.applovin.banner.AdViewAdapter
import com.garsavan.ads.internal.service.AdLoader
import com.garsavan.ads.internal.service.AdRules
import com.garsavan.ads.internal.service.AdRulesImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CountryCodeProvider
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The stored context is always the application context, so the static reference outlives no
 * screen.
 */
@SuppressLint("StaticFieldLeak")
internal object DependencyContainer {
    /**
     * Each lateinit property here throws UninitializedPropertyAccessException if it is read before
     * initialize.
     */
    lateinit var context: Context
        private set

    lateinit var baseEndpoint: String
        private set

    lateinit var eventRepository: EventRepository
        private set

    lateinit var configRepository: ConfigRepository
        private set

    lateinit var eventsApiClient: EventsApiClient
        private set

    lateinit var configApiClient: ConfigApiClient
        private set

    // Coroutine scope
    val scope: CoroutineScope = CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

    // Internal services
    // ------------------

    val timeProvider: TimeProvider by lazy {
        SystemTimeProvider()
    }

    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        ApplicationLifecycleObserver(
            scope,
            ProcessLifecycleOwner.get().lifecycle
        )
    }

    // 3rd party
    // ----------

    val applovinSdk: AppLovinSdk
        get() = AppLovinSdk.getInstance(context)

    /**
     * This getter and applovinSdk read context, so they work only after initialize has set it.
     */
    val applovinInitializer: ApplovinInitializer by lazy {
        ApplovinInitializer(applovinSdk)
    }

    val uniqueIdGenerator: UniqueIdGenerator by lazy {
        UniqueIdGenerator()
    }

    val privacySettings: GarsavanPrivacySettings by lazy {
        PrivacySettings()
    }

    lateinit var garsavanAds: GarsavanAdsInternal

    val testUserChecker: TestUserChecker by lazy {
        TestUserChecker()
    }

    lateinit var adRules: AdRules
        private set

    lateinit var adViewAdapter: AdViewAdapter
        private set

    lateinit var fullscreenAdapter: FullscreenAdapter
        private set

    lateinit var interstitialAdLoader: AdLoader
        private set

    lateinit var rewardedAdLoader: AdLoader
        private set

    // Initialization
    // --------------

    private val isInitialized = AtomicBoolean(false)

    @Synchronized
    fun initialize(context: Context, config: GarsavanInitConfig) {
        // getAndSet lets only the first call run; later calls return at once and their context and
        // config are ignored. With @Synchronized, a concurrent caller waits until the first call
        // has finished wiring everything.
        if (isInitialized.getAndSet(true))
            return

        // Only the application context is kept, so this process-wide object never holds an
        // Activity.
        this.context = context.applicationContext
        this.baseEndpoint = ProdOrDevEnvironment.PROD.provide(config.appId)

        // The order here follows the dependencies: each object is built after the ones it
        // receives. Moving a constructor earlier reads an unset lateinit and throws.
        eventsApiClient = EventsApiClient(
            scope,
            config.apiKey,
            baseEndpoint,
            timeProvider,
            applicationLifecycleObserver
        )
        eventRepository =
            EventRepository(
                eventsApiClient,
                config.appId,
                timeProvider,
                config.internalUserId,
                "2.0.0-beta1"
            )

        configApiClient = ConfigApiClient(config.apiKey, config.appId, baseEndpoint)
        // The lambda reads the AppLovin configuration each time a country code is requested, not
        // once here.
        configRepository = ConfigRepositoryImpl(
            configApiClient,
            CountryCodeProvider { applovinSdk.configuration.countryCode },
            config.internalUserId,
            "2.0.0-beta1",
            TimeZone.getDefault(),
            Locale.getDefault()
        )

        adRules = AdRulesImpl(
            configRepository = configRepository,
            timeProvider = timeProvider,
        )

        adViewAdapter = AdViewAdapter(context)
        fullscreenAdapter = FullscreenAdapter(
            scope,
            configRepository,
            uniqueIdGenerator
        )

        // Both loaders share one fullscreenAdapter and one uniqueIdGenerator and differ only in
        // format type.
        interstitialAdLoader = AdLoader(
            scope,
            configRepository,
            eventRepository,
            fullscreenAdapter,
            GarsavanAdFormatType.INTER,
            uniqueIdGenerator
        )

        rewardedAdLoader = AdLoader(
            scope,
            configRepository,
            eventRepository,
            fullscreenAdapter,
            GarsavanAdFormatType.REWARD,
            uniqueIdGenerator
        )

        garsavanAds = GarsavanAdsImpl(
            scope = scope,
            eventRepository = eventRepository,
            applovinInitializer = applovinInitializer,
            adRules = adRules,
            bannerAdAdapter = adViewAdapter,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository
        )
    }

}
