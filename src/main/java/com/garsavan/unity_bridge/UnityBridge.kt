/*
 * Exposes the Garsavan SDK to Unity as static JVM entry points on one singleton object. Most of
 * them pass their arguments straight to GarsavanSdk, GarsavanAds or one of two lazily built
 * UnityBanners managers, one for banners and one for MRECs. Initialization takes JSON strings from
 * Unity, and the private parsers at the bottom turn them into the native init, mediation and CMP
 * models before GarsavanSdk.initialize runs. Unity callback interfaces are wrapped in Kotlin
 * lambdas before being handed on. Methods marked @Synchronized share the object's single monitor,
 * so those calls run one at a time, while the unmarked ones can overlap with them.
 */
package com.garsavan.unity_bridge

import androidx.annotation.VisibleForTesting

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.BuildConfig
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Unity Bridge into Garsavan SDK.
 * Provides entry points for the Garsavan SDK methods to be accessed by Unity games
 */
object UnityBridge {

  /**
   * Reads UnityPlayer.currentActivity afresh on every access. The provider lambda registered
   * during init goes through this getter and so follows later activity changes. The two banner
   * managers receive the value only once, when they are first built.
   */
  private val activity
    get() = UnityPlayer.currentActivity

  private const val TAG = "UnityBridge"

  /**
   * Reports the version name fixed into BuildConfig at build time, not a value fetched at run
   * time.
   */
  @JvmStatic
  fun getNativeSdkVersion(): String = BuildConfig.SDK_VERSION_NAME

  // - - - Banner managements - - -

  private val bannerManager by lazy { UnityBanners(activity, false) }
  /**
   * This manager and the banner manager above are separate UnityBanners instances, and only this
   * one is built with the flag set to true, so banner calls and MREC calls never reach the same
   * instance. Each is created on first use with whatever activity is current then, and Kotlin's
   * default lazy mode makes that first creation thread-safe.
   */
  private val mrecManager by lazy { UnityBanners(activity, true) }

  @JvmStatic
  @Synchronized
  fun createBannerWithPosition(
    adUnitId: String,
    position: String,
    callback: GarsavanAdsAdViewCallback
  ) {
    // The Unity position name is converted by AdViewPosition.fromString before the view is
    // created, so handling of unrecognised names is decided there, not here.
    val pos = UnityBanners.AdViewPosition.fromString(position)
    bannerManager.createAdView(adUnitId, pos, callback)
  }

  @JvmStatic
  @Synchronized
  fun createBannerWithCoords(
    adUnitId: String,
    xCoordinate: Double,
    yCoordinate: Double,
    callback: GarsavanAdsAdViewCallback
  ) {
    bannerManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
  }

  @JvmStatic
  @Synchronized
  fun showBanner(adUnitId: String) {
    bannerManager.show(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun hideBanner(adUnitId: String) {
    bannerManager.hide(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun loadBanner(adUnitId: String) {
    bannerManager.load(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun startBannerAutoRefresh(adUnitId: String) {
    bannerManager.startAutoRefresh(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun stopBannerAutoRefresh(adUnitId: String) {
    bannerManager.stopAutoRefresh(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun destroyBanner(adUnitId: String) {
    bannerManager.destroy(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun setBannerWidth(
    adUnitId: String,
    widthDp: Float
  ) {
    bannerManager.setWidth(adUnitId, widthDp)
  }

  @JvmStatic
  @Synchronized
  fun getAdaptiveBannerHeight(widthDp: Double): Double {
    return bannerManager.getAdaptiveBannerHeight(widthDp)
  }

  @JvmStatic
  @Synchronized
  fun getBannerLayout(adUnitId: String): String {
    return bannerManager.getAdViewLayout(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun setBannerBackgroundColor(adUnitId: String, hexColorCode: String) {
    bannerManager.setBackgroundColor(adUnitId, hexColorCode)
  }

  @JvmStatic
  @Synchronized
  fun setBannerPlacement(adUnitId: String, placement: String?) {
    bannerManager.setPlacement(adUnitId, placement)
  }

  @JvmStatic
  @Synchronized
  fun updateBannerPosition(adUnitId: String, position: String) {
    bannerManager.updateAdPosition(adUnitId, position)
  }

  @JvmStatic
  @Synchronized
  fun updateBannerPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
    bannerManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
  }

  @JvmStatic
  @Synchronized
  fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) {
    bannerManager.setExtraParameterForKey(adUnitId, key, value)
  }

  @JvmStatic
  @Synchronized
  fun setBannerLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
    // Parse JSON strings to a native structure before forwarding.
    val parsedValue = parseJsonIfString(value)
    // For example, the string {"a":1} arrives at the manager as a JSONObject, a blank string or
    // the text null arrives as null, and any value that is not a String is passed through
    // unchanged.
    bannerManager.setLocalExtraParameterForKey(adUnitId, key, parsedValue)
  }

  @JvmStatic
  @Synchronized
  fun setBannerCustomData(adUnitId: String, value: String?) {
    bannerManager.setCustomData(adUnitId, value)
  }

  @JvmStatic
  @Synchronized
  fun createMrecWithPosition(
    adUnitId: String,
    position: String,
    callback: GarsavanAdsAdViewCallback
  ) {
    val pos = UnityBanners.AdViewPosition.fromString(position)
    mrecManager.createAdView(adUnitId, pos, callback)
  }

  @JvmStatic
  @Synchronized
  fun createMrecWithCoords(
    adUnitId: String,
    xCoordinate: Double,
    yCoordinate: Double,
    callback: GarsavanAdsAdViewCallback
  ) {
    mrecManager.createAdView(adUnitId, xCoordinate, yCoordinate, callback)
  }

  @JvmStatic
  @Synchronized
  fun showMrec(adUnitId: String) {
    mrecManager.show(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun hideMrec(adUnitId: String) {
    mrecManager.hide(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun loadMrec(adUnitId: String) {
    mrecManager.load(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun startMrecAutoRefresh(adUnitId: String) {
    mrecManager.startAutoRefresh(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun stopMrecAutoRefresh(adUnitId: String) {
    mrecManager.stopAutoRefresh(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun destroyMrec(adUnitId: String) {
    mrecManager.destroy(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun setMrecPlacement(adUnitId: String, placement: String?) {
    mrecManager.setPlacement(adUnitId, placement)
  }

  @JvmStatic
  @Synchronized
  fun getMrecLayout(adUnitId: String): String {
    return mrecManager.getAdViewLayout(adUnitId)
  }

  @JvmStatic
  @Synchronized
  fun updateMrecPosition(adUnitId: String, position: String) {
    mrecManager.updateAdPosition(adUnitId, position)
  }

  @JvmStatic
  @Synchronized
  fun updateMrecPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
    mrecManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
  }

  @JvmStatic
  @Synchronized
  fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) {
    mrecManager.setExtraParameterForKey(adUnitId, key, value)
  }

  @JvmStatic
  @Synchronized
  fun setMrecLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
    // See setBannerLocalExtraParameter — same parse-JSON-before-forwarding contract for MRECs.
    val parsedValue = parseJsonIfString(value)
    // Same conversion as the banner variant, so the two kinds of ad view receive identically
    // shaped local extras.
    mrecManager.setLocalExtraParameterForKey(adUnitId, key, parsedValue)
  }

  @JvmStatic
  @Synchronized
  fun setMrecCustomData(adUnitId: String, value: String?) {
    mrecManager.setCustomData(adUnitId, value)
  }

  // - - - Analytics - - -

  @JvmStatic
  @Synchronized
  fun logPurchaseEvent(
    productId: String,
    currencyCode: String,
    totalAmount: Double,
    status: String,
    errorCode: String?,
    referenceId: String?,
    customPayloadJson: String?
  ) {
    // Every argument is passed through unchanged, and the custom payload stays a raw JSON string
    // rather than being parsed on this side.
    GarsavanSdk.analytics.logPurchaseEvent(
      productId, currencyCode, totalAmount, status,
      errorCode, referenceId, customPayloadJson
    )
  }

  @JvmStatic
  @Synchronized
  fun logSessionStartEvent(customPayloadJson: String?) {
    GarsavanSdk.analytics.logSessionStartEvent(customPayloadJson)
  }

  @JvmStatic
  @Synchronized
  fun logInstallEvent(customPayloadJson: String?) {
    GarsavanSdk.analytics.logInstallEvent(customPayloadJson)
  }

  @JvmStatic
  @Synchronized
  fun logImpressionEvent(
    value: Double,
    type: String,
    mediator: String,
    source: String,
    placement: String?,
    customPayloadJson: String?
  ) {
    GarsavanSdk.analytics.logImpressionEvent(value, type, mediator, source, placement, customPayloadJson)
  }

  @JvmStatic
  @Synchronized
  fun logCustomEvent(eventType: String, customPayloadJson: String?) {
    GarsavanSdk.analytics.logCustomEvent(eventType, customPayloadJson)
  }

  /**
   * Tracks a generic MAX event, forwarding to MAX mediation's `trackEvent`.
   *
   * @param eventName The MAX event name to track.
   * @param parametersJson Optional JSON object string of parameters, e.g. `{"level":"1"}`. Primitive
   *   values use their content, nested values are stringified, nulls are dropped. Pass null or blank
   *   to send no parameters.
   */
  @JvmStatic
  @Synchronized
  fun trackEvent(eventName: String, parametersJson: String?) {
    // Wrapping the call in runCatching means an exception from MAX is logged rather than thrown
    // back across the JNI boundary into Unity.
    runCatching {
      // When parametersJson is null, blank or unparseable, the map is null and the event is
      // tracked with no parameters.
      GarsavanSdk.ads.Max.trackEvent(eventName, parseStringMap(parametersJson))
    }.onFailure { e ->
      GarsavanLogger.error(TAG, "trackEvent failed: ${e.message}", e)
    }
  }

  @JvmStatic
  @Synchronized
  fun logFullStateUpdateEvent(userStateAttributesJson: String) {
    GarsavanSdk.analytics.logFullStateUpdateEvent(userStateAttributesJson)
  }

  @JvmStatic
  @Synchronized
  fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
    GarsavanSdk.analytics.logPartialStateUpdateEvent(userStateAttributesJson)
  }

  // - - - Initialization - - -

  /**
   * Initialize the Garsavan Ads SDK from Unity. The init config, mediation info,
   * and CMP-flow settings are passed as JSON strings — parsed on the Android side to reconstruct
   * the native `GarsavanInitConfig`, `GarsavanMediationInfo`, and `GarsavanCmpFlowSettings` models.
   *
   * @param initConfigJson Required JSON string with `{ "apiKey": "...", "appId": "..." }`.
   * @param mediationInfoJson Optional JSON string for `GarsavanMediationInfo`. Pass `null` for
   * analytics-only init.
   * @param callback Initialization result callback.
   * @param cmpFlowSettingsJson Optional JSON string for the CMP (consent dialog) flow. Use this to
   * show the CMP during initialization.
   * @param onCmpFlowComplete Optional SAM callback invoked once the CMP flow completes.
   * @param unitySdkVersion Optional Unity SDK version string (e.g. "8.1.0"); blank values are treated
   * as absent.
   */
  @JvmStatic
  @Synchronized
  fun initializeWithUnitySdkVersion(
    initConfigJson: String,
    mediationInfoJson: String?,
    callback: GarsavanInitCallback,
    cmpFlowSettingsJson: String?,
    onCmpFlowComplete: GarsavanAdsShowCmpCallback?,
    unitySdkVersion: String?,
  ) {
    // The CMP settings are parsed first, and that step never throws because its parser turns
    // errors into null. The init and mediation parsers can throw, and such an exception leaves
    // this method before the activity provider is set or initialize is called.
    val cmpFlowSettings = parseCmpFlowSettings(cmpFlowSettingsJson)
    val initConfig = parseInitConfig(initConfigJson)
    // A null mediationInfoJson skips mediation and gives an analytics-only init. An empty string,
    // or JSON without mediationType or key, also yields null.
    val mediationInfo = mediationInfoJson?.let { parseMediationInfo(it) }
    // A blank value such as "  " becomes null, so the log shows n/a and initialize receives no
    // Unity version.
    val normalizedUnityVersion = unitySdkVersion?.takeIf { it.isNotBlank() }
    GarsavanLogger.info(
      TAG,
      "initializeWithUnitySdkVersion: ${initConfig.appId} " +
        "(analytics-only: ${mediationInfo == null}, cmp=${cmpFlowSettings != null}, " +
        "unity=${normalizedUnityVersion ?: "n/a"})",
    )

    // Registered before initialize runs. The lambda re-reads the activity getter on each call, so
    // it yields the activity current at that moment rather than the one present at init.
    DependencyContainer.setCurrentActivityProvider { activity }

    // The application context, not the activity, is passed as context. The CMP completion SAM is
    // adapted into a Kotlin function that forwards the message, and a null callback stays null.
    GarsavanSdk.initialize(
      context = activity.applicationContext,
      initConfig = initConfig,
      mediationInfo = mediationInfo,
      callback = callback,
      cmpFlowSettings = cmpFlowSettings,
      onCmpFlowComplete = onCmpFlowComplete?.let { cb -> { msg -> cb.onComplete(msg) } },
      unitySdkVersion = normalizedUnityVersion,
    )
  }

  // - - - Ad Loading and Showing - - -

  @JvmStatic
  fun setRevenueCallbackDelivery(mode: String) {
    // Matches the enum names exactly and case-sensitively, so "ON_MAIN" only works if an entry has
    // precisely that name.
    val delivery = CallbackDelivery.entries.firstOrNull { it.name == mode }
    if (delivery == null) {
      GarsavanLogger.warn(TAG, "Unknown revenue callback delivery mode: $mode")
      // An unknown mode is only logged, and the delivery setting in GarsavanAds stays as it was.
      return
    }
    GarsavanAds.setRevenueCallbackDelivery(delivery)
  }

  @JvmStatic
  fun showInterstitial(
    adUnitId: String,
    placementId: String?,
    customData: String?,
    callback: GarsavanAdsShowCallback
  ) {
    GarsavanSdk.ads.showInterstitial(activity, adUnitId, placementId, customData, callback)
  }

  @JvmStatic
  fun showRewarded(
    adUnitId: String,
    placementId: String?,
    customData: String?,
    callback: GarsavanAdsShowCallback
  ) {
    GarsavanSdk.ads.showRewarded(activity, adUnitId, placementId, customData, callback)
  }

  @JvmStatic
  @Synchronized
  fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
    GarsavanSdk.ads.setInterstitialExpiredAdReloadedCallback(callback)
  }

  @JvmStatic
  @Synchronized
  fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
    GarsavanSdk.ads.setRewardedExpiredAdReloadedCallback(callback)
  }

  @JvmStatic
  @Synchronized
  fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
    GarsavanSdk.ads.loadInterstitial(adUnitId, callback)
  }

  @JvmStatic
  @Synchronized
  fun loadInterstitial(
    adUnitId: String,
    overrideBidFloor: Double,
    callback: GarsavanAdsLoadCallback
  ) {
    // Unity encodes "no override" as a negative number. With -1 no config is built and null is
    // passed, while 0.0 builds a config whose bid floor is 0.
    val config = if (overrideBidFloor >= 0)
      GarsavanAdConfig.Builder().setOverrideBidFloor(overrideBidFloor).build()
    else null
    GarsavanSdk.ads.loadInterstitial(adUnitId, config, callback)
  }

  @JvmStatic
  @Synchronized
  fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
    GarsavanSdk.ads.loadRewarded(adUnitId, callback)
  }

  @JvmStatic
  @Synchronized
  fun loadRewarded(
    adUnitId: String,
    overrideBidFloor: Double,
    callback: GarsavanAdsLoadCallback
  ) {
    // Same negative-means-absent rule as the interstitial overload.
    val config = if (overrideBidFloor >= 0)
      GarsavanAdConfig.Builder().setOverrideBidFloor(overrideBidFloor).build()
    else null
    GarsavanSdk.ads.loadRewarded(adUnitId, config, callback)
  }

  @JvmStatic
  fun isInterstitialReady(adUnitId: String): Boolean {
    return GarsavanSdk.ads.isInterstitialReady(adUnitId)
  }

  @JvmStatic
  fun isRewardedReady(adUnitId: String): Boolean {
    return GarsavanSdk.ads.isRewardedReady(adUnitId)
  }

  @JvmStatic
  fun setLogEnabled(enabled: Boolean) {
    // Sets a global logger flag, so the change affects all later Garsavan logging and not just
    // this bridge.
    GarsavanLogger.enableLogs = enabled
  }

  @JvmStatic
  fun setHasUserConsent(isConsent: Boolean) {
    // The privacy setting is given the activity current at call time, as is setDoNotSell below.
    GarsavanAds.getPrivacySettings().setHasUserConsent(isConsent, activity)
  }

  @JvmStatic
  fun setDoNotSell(isDoNotSell: Boolean) {
    GarsavanAds.getPrivacySettings().setDoNotSell(isDoNotSell, activity)
  }

  @JvmStatic
  @Synchronized
  fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) {
    GarsavanSdk.ads.setInterstitialExtraParameter(adUnitId, key, value)
  }

  @JvmStatic
  @Synchronized
  fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
    // The value is forwarded exactly as received. Unlike the banner and MREC local extras, a
    // String is not run through parseJsonIfString here.
    GarsavanSdk.ads.setInterstitialLocalExtraParameter(adUnitId, key, value)
  }

  @JvmStatic
  @Synchronized
  fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) {
    GarsavanSdk.ads.setRewardedAdExtraParameter(adUnitId, key, value)
  }

  @JvmStatic
  @Synchronized
  fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
    GarsavanSdk.ads.setRewardedAdLocalExtraParameter(adUnitId, key, value)
  }

  @JvmStatic
  @Synchronized
  fun setExtraParameter(key: String, value: String?) {
    GarsavanSdk.ads.Max.setExtraParameter(key, value)
  }

  @JvmStatic
  @Synchronized
  fun showCmpForExistingUser() {
    GarsavanSdk.ads.Max.showCmpForExistingUser()
  }

  /**
   * Unity-facing CMP entry point that takes a SAM callback
   * (`GarsavanAdsShowCmpCallback.onComplete`) and forwards it to the native SDK as a closure.
   */
  @JvmStatic
  @Synchronized
  fun showCmpForExistingUserWithCallback(callback: GarsavanAdsShowCmpCallback) {
    GarsavanSdk.ads.Max.showCmpForExistingUserWithCallback { msg -> callback.onComplete(msg) }
  }

  @JvmStatic
  @Synchronized
  fun hasSupportedCmp(): Boolean {
    return GarsavanSdk.ads.Max.hasSupportedCmp()
  }

  // Convert nullable primitives to a Unity-friendly Tri-State Int:
  //   -1 = unknown, 0 = false, 1 = true
  private fun Boolean?.toTriState(): Int = when (this) {
    true -> 1
    false -> 0
    null -> -1
  }

  @JvmStatic
  @Synchronized
  fun getTcfVendorConsentStatus(vendorId: Int): Int {
    // For example, a lookup result of false reaches Unity as 0, true as 1 and null as -1, so Unity
    // never receives a nullable value.
    return GarsavanSdk.ads.Max.getTcfVendorConsentStatus(vendorId).toTriState()
  }

  @JvmStatic
  @Synchronized
  fun getAdditionalConsentStatus(atpId: Int): Int {
    return GarsavanSdk.ads.Max.getAdditionalConsentStatus(atpId).toTriState()
  }

  @JvmStatic
  @Synchronized
  fun getPurposeConsentStatus(purposeId: Int): Int {
    return GarsavanSdk.ads.Max.getPurposeConsentStatus(purposeId).toTriState()
  }

  @JvmStatic
  @Synchronized
  fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Int {
    return GarsavanSdk.ads.Max.getSpecialFeatureOptInStatus(specialFeatureId).toTriState()
  }

  @JvmStatic
  @Synchronized
  fun setAdReviewCreativeIdListener(listener: UnityAdReviewListener?) {
    // The wrapping lambda keeps a reference to listener, so the listener stays reachable until it
    // is replaced or cleared with null.
    if (listener == null) {
      // Clearing pathway: forward null so the registered listener is unregistered.
      GarsavanSdk.ads.Max.setAdReviewCreativeIdListener(null)
    } else {
      // Forward native MAX values directly to the Unity SAM.
      GarsavanSdk.ads.Max.setAdReviewCreativeIdListener { creativeId, ad ->
        listener.onCreativeIdGenerated(creativeId, ad)
      }
    }
  }

  @JvmStatic
  @Synchronized
  fun showMediationDebugger() {
    GarsavanSdk.ads.Max.showMediationDebugger()
  }

  @JvmStatic
  @Synchronized
  fun isTablet(): Boolean {
    return GarsavanSdk.ads.Max.isTablet()
  }

  @JvmStatic
  @Synchronized
  fun setMuted(value: Boolean) {
    GarsavanSdk.ads.Max.setMuted(value)
  }

  @JvmStatic
  @Synchronized
  fun isMuted(): Boolean {
    return GarsavanSdk.ads.Max.isMuted()
  }

  @JvmStatic
  @Synchronized
  fun isSuccessfullyInitialized(): Boolean {
    return GarsavanSdk.ads.Max.isSuccessfullyInitialized()
  }

  @JvmStatic
  @Synchronized
  fun getCountryCode(): String {
    return GarsavanSdk.ads.Max.getCountryCode()
  }

  @JvmStatic
  @Synchronized
  fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
    return GarsavanSdk.ads.Max.getConsentDialogState()
  }

  /**
   * Parses the init configuration JSON into the native [GarsavanInitConfig] model.
   *
   * @throws IllegalArgumentException if the JSON is empty.
   * @throws IllegalStateException if the required `apiKey` / `appId` fields are missing.
   */
  @VisibleForTesting
  internal fun parseInitConfig(json: String): GarsavanInitConfig {
    // Only an empty string is rejected here. Other input that is not a JSON object fails in
    // parseToJsonElement or in the jsonObject cast, and the exception propagates to
    // initializeWithUnitySdkVersion.
    require(json.isNotEmpty()) { "initConfigJson cannot be empty" }
    val obj = Json.parseToJsonElement(json).jsonObject
    // If apiKey holds an object or array, jsonPrimitive throws before the null check runs. Only an
    // absent key reaches checkNotNull as null.
    val apiKey = obj["apiKey"]?.jsonPrimitive?.content
    checkNotNull(apiKey) { "apiKey is required in initConfigJson" }
    val appId = obj["appId"]?.jsonPrimitive?.content
    checkNotNull(appId) { "appId is required in initConfigJson" }
    // contentOrNull turns a JSON null into a Kotlin null, so "userId": null and a missing userId
    // are treated alike.
    val userId = obj["userId"]?.jsonPrimitive?.contentOrNull
    // Parse optional string-keyed parameters map; blank values are dropped, `null` or empty collapses to null.
    val parameters = (obj["parameters"] as? JsonObject)
      ?.entries
      ?.mapNotNull { (key, value) ->
        val content = (value as? JsonPrimitive)?.contentOrNull
        // For example, {"a":"x","b":" ","c":null,"d":{}} keeps only a=x. If every entry is
        // dropped, the empty map collapses to null.
        if (content.isNullOrBlank()) null else key to content
      }
      ?.toMap()
      ?.takeIf { it.isNotEmpty() }
    return GarsavanInitConfig(apiKey, appId, userId, parameters)
  }

  /**
   * Parses the CMP-flow settings JSON into a [GarsavanCmpFlowSettings]. Returns null when the input is
   * null, empty, or malformed.
   */
  private fun parseCmpFlowSettings(json: String?): GarsavanCmpFlowSettings? {
    // Null or empty input means no CMP flow is requested. Any later exception is caught below,
    // logged, and also turned into null, so initialization goes on without CMP.
    if (json.isNullOrEmpty()) return null
    return runCatching {
      val obj = Json.parseToJsonElement(json).jsonObject
      // The value is upper-cased before the enum lookup, so "gdpr" matches GDPR. An unknown name
      // gives a null geography instead of failing the whole parse.
      val debugUserGeography = obj["debugUserGeography"]?.jsonPrimitive?.content?.uppercase()?.let {
        runCatching { AppLovinSdkConfiguration.ConsentFlowUserGeography.valueOf(it) }.getOrNull()
      }
      // A JSON true and the string "true" both yield the content true. Anything other than exactly
      // true or false, such as "yes" or "TRUE", falls back to false.
      GarsavanCmpFlowSettings(
        enabled = obj["enabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        showTermsAndPrivacyPolicyAlertInGdpr = obj["showTermsAndPrivacyPolicyAlertInGdpr"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false,
        privacyPolicyUri = obj["privacyPolicyUri"]?.jsonPrimitive?.content,
        termsOfServiceUri = obj["termsOfServiceUri"]?.jsonPrimitive?.content,
        debugUserGeography = debugUserGeography,
      )
    }.onFailure { e ->
      GarsavanLogger.error(TAG, "Failed to parse cmpFlowSettings JSON: ${e.message}", e)
    }.getOrNull()
  }

  /**
   * Parses the mediation-info JSON into the native [GarsavanMediationInfo] model.
   *
   * @return Mediation info or `null` when the JSON is empty or missing required fields.
   */
  private fun parseMediationInfo(json: String): GarsavanMediationInfo? {
    // Returning null here makes the init analytics-only rather than failing it.
    if (json.isEmpty()) return null
    val obj = Json.parseToJsonElement(json).jsonObject
    val mediationTypeStr = obj["mediationType"]?.jsonPrimitive?.content ?: return null
    // valueOf needs the exact enum name and throws IllegalArgumentException otherwise. That
    // exception is not caught here, so it propagates out of initializeWithUnitySdkVersion.
    val mediationType = GarsavanMediationInfo.GarsavanMediationType.valueOf(mediationTypeStr)
    val key = obj["key"]?.jsonPrimitive?.content ?: return null
    // Each value must be a JSON primitive, because jsonPrimitive throws on a nested object or
    // array. A missing extraInformation gives an empty map, not null.
    val extraInfo = obj["extraInformation"]?.jsonObject
      ?.mapValues { it.value.jsonPrimitive.content }
      ?: emptyMap()
    return GarsavanMediationInfo(mediationType, key, extraInfo)
  }

  /**
   * Parses a JSON object string into a `Map<String, String>`, dropping null-valued entries, using
   * each primitive's content and stringifying nested values. Any parse error is logged and a null
   * map is returned.
   */
  private fun parseStringMap(json: String?): Map<String, String>? {
    // For example, {"level":1,"tags":["a"],"x":null} becomes level=1 and tags=["a"], with x
    // dropped. JSON that is not an object throws at the jsonObject cast, which is logged, and null
    // is returned.
    if (json.isNullOrBlank()) return null
    return runCatching {
      Json.parseToJsonElement(json).jsonObject
        .entries.mapNotNull { (key, value) ->
          when (value) {
            is JsonNull -> null
            is JsonPrimitive -> key to value.content
            else -> key to value.toString()
          }
        }.toMap()
    }.onFailure { e ->
      GarsavanLogger.error(TAG, "Failed to parse trackEvent parameters JSON: ${e.message}", e)
    }.getOrNull()
  }

  /**
   * Parses [raw] as JSON if it is a `String`, otherwise returns it unchanged.
   *
   * Blank strings, JSON `null` and unparseable JSON collapse to `null`; otherwise the value parsed by
   * [JSONTokener] (a `JSONObject`, `JSONArray` or scalar) is returned.
   */
  private fun parseJsonIfString(raw: Any?): Any? {
    // Values that are not Strings, including null, are returned exactly as they came in.
    val str = raw as? String ?: return raw
    val trimmed = str.trim()
    if (trimmed.isEmpty()) return null
    return try {
      // nextValue reads one JSON value, so "42" gives a number, "[1,2]" gives a JSONArray and
      // "{\"a\":1}" gives a JSONObject.
      when (val parsed = JSONTokener(trimmed).nextValue()) {
        // org.json represents JSON null with the JSONObject.NULL sentinel, and it is mapped to
        // Kotlin null so callers never receive that sentinel.
        JSONObject.NULL -> null
        else -> parsed
      }
    } catch (_: JSONException) {
      null
    }
  }

  /**
   * AppLovin MAX Mediation accessors.
   */
  object Mediation {
    // MAX functions
    @JvmStatic
    val Max: GarsavanApplovinFunctions by lazy {
      // Resolved on the first read of Max and cached from then on. Every later read returns that
      // same instance, even if GarsavanSdk.ads.Max would yield a different one afterwards.
      GarsavanSdk.ads.Max
    }
  }
}
