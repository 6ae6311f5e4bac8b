/*
 * Collects app, OS, device, locale, ad-ID and session details into one EnvironmentAttributes
 * object and caches it. Callers read the object through get, which builds it on the first call and
 * after each invalidation. Session changes go through refreshSession or updateActivityTime, which
 * update SessionManager first and then clear the cache, so the next get rebuilds with fresh
 * session figures. Any single value that fails to resolve is logged and replaced with a default,
 * and the rest of the build goes on.
 */
package com.garsavan.internal.service

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import com.garsavan.BuildConfig
import com.garsavan.internal.backend.model.EnvironmentAttributes
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Builds environment attributes from device and session information and caches them until invalidated.
 */
internal class DeviceInfoProvider(
    private val appContext: Context,
    private val sessionManager: SessionManager,
    private val cachedGaidProvider: CachedGaidProvider,
    private val unitySdkVersion: String? = null
) : AttributesProvider {

    /**
     * Guards cachedAttributes, and is shared by get and invalidate so that reads, builds and
     * clears never interleave.
     */
    private val mutex = Mutex()

    private var cachedAttributes: EnvironmentAttributes? = null

    override suspend fun get(): EnvironmentAttributes =
        mutex.withLock {
            // The build runs while the lock is held, so callers that arrive together wait and the
            // attributes are built only once.
            cachedAttributes ?: buildAttributes().also { cachedAttributes = it }
        }

    /**
     * Each field is resolved in its own guarded step with its own default: UNKNOWN for strings, 0
     * for numbers and null for optional values.
     */
    private suspend fun buildAttributes(): EnvironmentAttributes {
        val appVersion = getAppVersion()

        val osVersion =
            runOrDefault(UNKNOWN) {
                Build.VERSION.RELEASE ?: UNKNOWN
            }

        val buildId =
            runOrDefault(UNKNOWN) {
                Build.ID ?: UNKNOWN
            }

        val model =
            runOrDefault(UNKNOWN) {
                Build.MODEL ?: UNKNOWN
            }

        val manufacturer =
            runOrDefault(UNKNOWN) {
                Build.MANUFACTURER ?: UNKNOWN
            }

        val deviceType = resolveDeviceType()
        val totalMemory = getTotalMemory()

        val language =
            runOrDefault(UNKNOWN) {
                Locale.getDefault().toLanguageTag()
            }

        val timezone =
            runOrDefault(UNKNOWN) {
                TimeZone.getDefault().id
            }

        val country = getCountry()

        // The ad ID is taken only from the cached copy and lowercased; it stays null when nothing
        // is cached or the read fails.
        val gaid =
            runOrDefault<String?>(null) {
                cachedGaidProvider.getCached()?.lowercase()
            }

        val sessionCount =
            runOrDefault(0L) {
                sessionManager.getSessionCount()
            }

        val lastSessionLength =
            runOrDefault(0L) {
                sessionManager.getLastSessionLength()
            }
        return EnvironmentAttributes(
            appVersion = appVersion,
            garsavanNativeSdk = BuildConfig.SDK_VERSION_NAME,
            garsavanUnitySdk = unitySdkVersion,
            platform = ANDROID,
            osVersion = osVersion,
            buildNumber = buildId,
            deviceModel = model,
            deviceManufacturer = manufacturer,
            deviceType = deviceType,
            deviceMemory = totalMemory,
            locale = language,
            localTimezone = timezone,
            country = country,
            gaid = gaid,
            storeCountry = null,
            sessionCount = sessionCount,
            lastSessionLength = lastSessionLength
        )
    }

    /**
     * Catches Exception only, so Errors still propagate; the default is logged alongside the
     * cause.
     */
    private inline fun <T> runOrDefault(
        default: T,
        block: () -> T
    ): T =
        try {
            block()
        } catch (e: Exception) {
            GarsavanLogger.error(
                TAG,
                "Failed to resolve attribute, using default: $default",
                e
            )
            default
        }

    private fun getAppVersion(): String =
        try {
            appContext.packageManager
                .getPackageInfo(appContext.packageName, 0)
                .versionName ?: UNKNOWN
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get app version", e)
            UNKNOWN
        }

    private fun getTotalMemory(): Long =
        try {
            val activityManager =
                appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Integer division truncates toward zero: 4_294_967_296 bytes / 1_048_576 gives 4096
            // MB, and 1_500_000 bytes gives 1.
            memoryInfo.totalMem / BYTES_PER_MB // Convert to MB
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get total memory", e)
            0L
        }

    private fun resolveDeviceType(): String =
        try {
            val screenLayout = appContext.resources.configuration.screenLayout
            // The mask keeps only the size class bits. A size class of LARGE or above counts as a
            // tablet, so XLARGE does too. SMALL, NORMAL and UNDEFINED count as phones.
            val screenSize = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

            if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                TABLET
            } else {
                PHONE
            }
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to resolve device type", e)
            PHONE // Default to phone if detection fails
        }

    internal fun getCountry(): String? =
        try {
            val telephonyManager =
                appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

            // A missing TelephonyManager, or a SIM country that is null or blank, falls back to
            // the default locale's country code.
            val iso =
                telephonyManager?.simCountryIso?.takeIf { it.isNotBlank() }
                    ?: Locale.getDefault().country

            // An ISO code such as "US" becomes "us".
            iso.lowercase()
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Failed to get country", e)
            null
        }

    // ----- Mutations -----

    override suspend fun refreshSession() {
        sessionManager.refreshSession()
        // Invalidation follows the session update, so the next rebuild reads the new session count
        // and length.
        invalidate()
    }

    override suspend fun updateActivityTime() {
        sessionManager.updateActivityTime()
        invalidate()
    }

    private suspend fun invalidate() {
        // Taking the lock means a build already in progress finishes and stores its result first,
        // and this call then clears it.
        mutex.withLock {
            cachedAttributes = null
        }
    }

    companion object {
        private const val TAG = "GarsavanDeviceInfoProvider"
        private const val ANDROID = "android"
        private const val UNKNOWN = "unknown"
        private const val TABLET = "tablet"
        private const val PHONE = "phone"
        private const val BYTES_PER_MB = 1_048_576L
    }
}
