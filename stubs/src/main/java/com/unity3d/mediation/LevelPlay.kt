// Stand-in for LevelPlay's LevelPlay entry point: init always succeeds; consent, metadata and impression listeners are kept.
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {

    /** Read back by tests: the request given to the last [init]. */
    @Volatile
    var initRequest: LevelPlayInitRequest? = null
        private set

    @Volatile
    private var userConsent: Boolean? = null

    /** Read back by tests: the consent given to [setConsent], null before. */
    val consent: Boolean? get() = userConsent

    private val meta = ConcurrentHashMap<String, String>()

    /** Read back by tests: the metadata given to [setMetaData]. */
    val metaData: Map<String, String> get() = meta

    private val impressionListeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    /** Answers [initListener] later on the main looper with onInitSuccess. */
    @JvmStatic
    fun init(context: Context, initRequest: LevelPlayInitRequest, initListener: LevelPlayInitListener) {
        this.initRequest = initRequest
        // Init always succeeds here and onInitFailed is never called, while LevelPlay reports
        // failure when init cannot complete.
        Handler(Looper.getMainLooper()).post { initListener.onInitSuccess(LevelPlayConfiguration()) }
    }

    @JvmStatic
    fun setConsent(hasConsent: Boolean) {
        userConsent = hasConsent
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        meta[key] = value
    }

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        impressionListeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        impressionListeners.remove(listener)
    }

    internal fun notifyImpression(impressionData: LevelPlayImpressionData) {
        impressionListeners.forEach { it.onImpressionSuccess(impressionData) }
    }

    internal fun reset() {
        initRequest = null
        userConsent = null
        meta.clear()
        impressionListeners.clear()
    }
}
