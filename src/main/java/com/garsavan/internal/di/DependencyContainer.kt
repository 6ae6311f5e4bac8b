/*
 * Wires the SDK's services into one process-wide object that init builds in two stages. The first
 * call builds the core: the application context, the endpoint, the user id, storage, device info,
 * the events client and repository, the remote debug log and analytics. The first call that brings
 * mediation info adds the ads stack on top of that core: config repository, mediation initializer,
 * consent snapshots, MAX-only reporters, the shared fullscreen adapter, the two loaders and the
 * public ads facade. Most members are lateinit with private setters, so reading one before its
 * stage has run throws; lazy members are created on first read. Many dependencies get lambdas
 * instead of values, so they read the current object (for example remoteDebugLog) at call time.
 */
package com.garsavan.internal.di

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.BuildConfig
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.LocalStorageImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The stored context is always the application context; only the MAX functions keep the context
 * that init received (see initAds).
 */
@SuppressLint("StaticFieldLeak")
internal object DependencyContainer {
    /**
     * Set once in initCore to the application context, so it is safe to keep in this singleton.
     */
    lateinit var context: Context
        private set

    /**
     * Resolved in initCore and shared by the events client and the config client.
     */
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

    lateinit var analytics: GarsavanAnalytics
        private set

    /**
     * The user id resolved at the first initialize: the test-user override, else the config's id,
     * else a generated one.
     */
    lateinit var internalUserId: String
        private set

    /**
     * Stays null until an init call brings mediation info, so getMediationType returns null before
     * then.
     */
    var mediationInfo: GarsavanMediationInfo? = null
        private set

    // Replaced by RemoteDebugLogImpl once the event repository it reports through exists.
    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        private set

    // Coroutine scope
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().unconfined + SupervisorJob())

    // Internal services
    // ------------------

    val timeProvider: TimeProvider by lazy {
        // Created on first read; initCore passes this same instance to the session manager, the
        // events client and the event repository.
        SystemTimeProvider()
    }

    /**
     * Created on first read, which happens in initCore when the events client is built; it watches
     * the whole process's lifecycle, not a single activity.
     */
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        ApplicationLifecycleObserver(
            sdkScope,
            ProcessLifecycleOwner.get().lifecycle
        )
    }

    // 3rd party
    // ----------

    val applovinSdk: AppLovinSdk
        get() = AppLovinSdk.getInstance(context)

    /**
     * Gets lambdas, so the AppLovinSdk instance and the context are looked up when needed;
     * applovinSdk calls AppLovinSdk.getInstance with the stored application context on every read.
     * For MAX this same instance becomes mediationInitializer.
     */
    val applovinInitializer: ApplovinInitializer by lazy {
        ApplovinInitializer({ applovinSdk }, { context })
    }

    val uniqueIdGenerator: UniqueIdGenerator by lazy {
        UniqueIdGenerator()
    }

    // One instance, read by GarsavanAds.getPrivacySettings() and by the consent snapshots.
    val privacySettings: PrivacySettings by lazy {
        PrivacySettings()
    }

    /**
     * Assigned only in initAds, as its last step.
     */
    lateinit var garsavanAds: GarsavanAdsInternal
        private set

    val testUserChecker: TestUserChecker by lazy {
        TestUserChecker()
    }

    lateinit var localStorage: LocalStorageImpl
        private set

    lateinit var connectivityMonitor: ConnectivityMonitor
        private set

    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set

    lateinit var mediationInitializer: MediationInitializer
        private set

    lateinit var fullscreenAdapter: FullscreenAdapter
        private set

    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set

    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set

    /**
     * Volatile, so a provider set from Unity's thread is seen by threads that read it later; until
     * one is set it yields null.
     */
    @Volatile
    private var currentActivityProvider: () -> Activity? = { null }

    /**
     * Unity hands in its current activity here; the MAX functions that show UI read it.
     */
    fun setCurrentActivityProvider(provider: () -> Activity?) {
        currentActivityProvider = provider
    }

    fun getMediationType(): GarsavanMediationType? = mediationInfo?.mediationType

    // Initialization
    // --------------

    private val isInitialized = AtomicBoolean(false)
    /**
     * Separate from isInitialized, so the ads stack can be built by a later init call than the
     * core.
     */
    private val isAdsInitialized = AtomicBoolean(false)

    @Synchronized
    fun init(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        unitySdkVersion: String?,
    ) {
        // getAndSet lets only the first call build the core; later calls reuse it and their
        // context and config are ignored. The ads part is built once, by the first call that
        // brings mediationInfo, so an analytics-only start can be followed by one with mediation.
        // With @Synchronized, a concurrent caller waits until the first call has finished wiring
        // everything.
        if (!isInitialized.getAndSet(true)) {
            initCore(context, initConfig, unitySdkVersion)
        }
        if (mediationInfo != null && !isAdsInitialized.getAndSet(true)) {
            initAds(context, initConfig, mediationInfo, unitySdkVersion)
        }
    }

    /**
     * Order matters here: the context comes before storage, the user id before the events client,
     * and the event repository before RemoteDebugLogImpl. The events client is built while the
     * no-op log is still in place, but it still reaches the later log through its lambda.
     */
    private fun initCore(context: Context, config: GarsavanInitConfig, unitySdkVersion: String?) {
        // Only the application context is kept here; ApplovinFunctions alone gets the caller's
        // context (an Activity when the app initializes from one), for MAX's CMP flow.
        this.context = context.applicationContext
        // The environment comes from the app id; it supplies both the fallback endpoint and the
        // Axiom dataset and token.
        val environment = ProdOrDevEnvironment.resolve(config.appId)
        // The environment's endpoint is passed as a lambda, so it is only computed if
        // resolveEndpoint calls it.
        this.baseEndpoint = CustomDomain.resolveEndpoint(config.parameters) { environment.provide(config.appId) }
        // Precedence: a test-user id wins; without one, the config's id is used; if both are null,
        // a new id is generated. This value is then passed to the events client, the event
        // repository, the debug log, and later the config cache and repository.
        internalUserId = testUserChecker.getTestUserId() ?: config.internalUserId ?: uniqueIdGenerator()
        val version = BuildConfig.SDK_VERSION_NAME

        // This one storage instance is shared by the session manager, the events client and, in
        // initAds, the config cache.
        localStorage = LocalStorageImpl(this.context)
        connectivityMonitor = ConnectivityMonitor(this.context)
        // The GAID provider is wrapped in a cache that runs on sdkScope; unitySdkVersion may be
        // null for non-Unity apps.
        deviceInfoProvider = DeviceInfoProvider(
            this.context,
            SessionManager(localStorage, timeProvider),
            CachedGaidProvider(DefaultGaidProvider(this.context), sdkScope),
            unitySdkVersion
        )

        eventsApiClient = EventsApiClient(
            sdkScope,
            config.apiKey,
            baseEndpoint,
            timeProvider,
            applicationLifecycleObserver,
            localStorage = localStorage,
            connectivityMonitor = connectivityMonitor,
            appId = config.appId,
            sdkVersion = version,
            userId = internalUserId,
            remoteDebugLog = { remoteDebugLog }
        )
        // Uses the same app id, user id and SDK version as the events client, so the events it
        // builds and the client that sends them agree.
        eventRepository =
            EventRepository(
                eventsApiClient,
                config.appId,
                timeProvider,
                internalUserId,
                version,
                deviceInfoProvider,
                uniqueIdGenerator
            )
        // The holdout flag is read through a lambda from the config repository that initAds
        // creates.
        remoteDebugLog = RemoteDebugLogImpl(
            sdkScope,
            AxiomDebugLogClient(ProdOrDevEnvironment.AXIOM_URL, environment.axiomDataset, environment.axiomToken),
            eventRepository,
            config.appId,
            internalUserId,
            version,
            isHoldoutProvider = { configRepository.isHoldout }
        )
        // Analytics only enqueues events through the repository, running its work on sdkScope.
        analytics = AnalyticsImpl(sdkScope, eventRepository)
    }

    /**
     * initContext is the context the caller passed in. Only ApplovinFunctions receives it; every
     * other object here uses the stored application context.
     */
    private fun initAds(
        initContext: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo,
        unitySdkVersion: String?,
    ) {
        // Set first, so getMediationType reports the type while the rest of the stack is built.
        this.mediationInfo = mediationInfo
        val mediationType = mediationInfo.mediationType
        val version = BuildConfig.SDK_VERSION_NAME

        // Reuses the endpoint resolved in initCore.
        configApiClient = ConfigApiClient(config.apiKey, config.appId, baseEndpoint, remoteDebugLog = { remoteDebugLog })
        // The connectivity check and the id generator are passed as lambdas, so each call reads
        // the monitor's current state and gets a fresh id.
        configRepository = ConfigRepositoryImpl(
            configApiClient,
            ConfigCache(localStorage, timeProvider, internalUserId),
            mediationType,
            internalUserId,
            version,
            unitySdkVersion,
            TimeZone.getDefault(),
            Locale.getDefault(),
            timeProvider,
            deviceInfoProvider,
            isNetworkAvailable = { connectivityMonitor.isOnline() },
            uniqueIdGenerator = { uniqueIdGenerator() },
            remoteDebugLog = { remoteDebugLog }
        )

        // The when covers both mediation types. LevelPlay gets a country lambda that returns an
        // empty string when the device country is null.
        mediationInitializer = when (mediationType) {
            GarsavanMediationType.MAX -> applovinInitializer
            GarsavanMediationType.LevelPlay ->
                LevelPlayInitializer(context, { deviceInfoProvider.getCountry() ?: "" }, { remoteDebugLog })
        }
        // The lambda reads the mediation SDK's country code each time one is requested, not once
        // here.
        val countryCodeProvider = { mediationInitializer.countryCode }
        // One snapshot provider is shared: its snapshot method reference goes to the instance
        // manager, both loaders and the ads facade.
        val consentSnapshotProvider = ConsentSnapshotProvider(mediationType, context, privacySettings)
        val isMax = mediationType == GarsavanMediationType.MAX
        // The review reporter and the expiration reporter exist only for MAX; for LevelPlay both
        // are null wherever they are passed.
        val reviewReporter = if (isMax) {
            AppLovinAdReviewReporter(
                eventRepository,
                sdkScope,
                { configRepository.isHoldout },
                { configRepository.initOutcome },
                countryCodeProvider
            )
        } else null
        val expirationReporter = if (isMax) AppLovinExpirationReporter({ configRepository.isHoldout }) else null

        // Country codes that the instance manager receives are passed back to
        // mediationInitializer.updateCountryCode, which countryCodeProvider then reads.
        val adInstanceManager = AdInstanceManagerImpl(
            mediationType,
            context,
            uniqueIdGenerator,
            { mediationInitializer.updateCountryCode(it) },
            configRepository,
            reviewReporter,
            expirationReporter,
            consentSnapshotProvider::snapshot,
            { remoteDebugLog }
        )
        // The loading strategy works on the same instance manager as the adapter, using the
        // connectivity monitor.
        fullscreenAdapter = FullscreenAdapterImpl(
            sdkScope,
            configRepository,
            adInstanceManager,
            ContinuousLoadingStrategy(sdkScope, adInstanceManager, configRepository, connectivityMonitor)
        )

        // Both loaders share one fullscreenAdapter and differ only in format type.
        interstitialAdLoader = FullscreenAdLoader(
            sdkScope,
            eventRepository,
            fullscreenAdapter,
            GarsavanAdFormatType.INTER,
            countryCodeProvider,
            mediationType.mediatorName,
            configRepository,
            consentSnapshotProvider::snapshot
        )

        // Same wiring as the interstitial loader, but for the REWARD format.
        rewardedAdLoader = FullscreenAdLoader(
            sdkScope,
            eventRepository,
            fullscreenAdapter,
            GarsavanAdFormatType.REWARD,
            countryCodeProvider,
            mediationType.mediatorName,
            configRepository,
            consentSnapshotProvider::snapshot
        )

        // Built last because it takes every object above. Max gets initContext and reads the
        // current activity through the provider lambda on each use, so a later
        // setCurrentActivityProvider call takes effect.
        garsavanAds = GarsavanAdsImpl(
            context = context,
            Max = ApplovinFunctions(initContext, { applovinSdk }, mediationInfo, { currentActivityProvider() }, reviewReporter),
            scope = sdkScope,
            eventRepository = eventRepository,
            mediationInitializer = mediationInitializer,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository,
            mediationInfo = mediationInfo,
            reviewReporter = reviewReporter,
            expirationReporter = expirationReporter,
            consentSnapshotProvider = consentSnapshotProvider::snapshot
        )
    }
}
