/*
 * Declares what an AppLovin-backed ad must provide on top of GarsavanAdInternal: a suspending load
 * that reports success, a show call that returns a shared flow of ShowEvent, a readiness flag and
 * teardown.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.ShowEvent
import kotlinx.coroutines.flow.SharedFlow
import kotlin.time.Duration

internal interface ApplovinAd : GarsavanAdInternal {

    val loadErrorMsg: String?

    val showErrorMsg: String?

    override var requestId: String

    override val revenue: Double

    override val latency: Long

    val loadTimeout: Duration

    suspend fun loadAd(): Boolean

    fun showAd(activity: Activity): SharedFlow<ShowEvent>

    val isReady: Boolean

    fun destroy()
}
