/*
 * Listens for AppLovin communicator messages on the max_revenue_events topic and forwards each one
 * as an ad revenue event through EventsRepository. subscribe registers a single callback with the
 * communicator. While the injected scope is active, each received message is handled in a new
 * coroutine on that scope. There, sendRevenueEvent reads fields from the message bundle and
 * records them with a fresh request id and the current time.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Deprecated("Superseded by custom API call. [GarsavanAdsExternalTracker.notifyAdShowSuccess]")
internal class ApplovinIlrd(
    private val scope: CoroutineScope,
    private val eventsRepository: EventsRepository,
    private val versionParser: ApplovinVersionParser,
    private val requestIdGenerator: RequestIdGenerator,
) {
    companion object {
        private const val TAG = "ApplovinIlrd"
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
    }

    private val callback = object : AppLovinCommunicatorSubscriber {
        override fun getCommunicatorId() = "Garsavan"

        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Checked before launching, so no new work is started once the scope has been
            // cancelled.
            if (!scope.isActive) return
            val data = message.messageData

            scope.launch {
                sendRevenueEvent(data)
            }

        }
    }

    @Synchronized
    fun subscribe(context: Context) {

        // From SDK 13.2.0 on, the communicator is obtained without a Context; older versions use
        // the form that takes one.
        val communicator = if (versionParser.isVersionAtLeast(13, 2, 0)) {
            AppLovinCommunicator.getInstance()
        } else {
            AppLovinCommunicator.getInstance(context)
        }

        communicator.subscribe(callback, MAX_REVENUE_EVENTS)

    }

    private suspend fun sendRevenueEvent(data: Bundle): Result<Boolean> {
        val revenue = data.getDouble("revenue")
        val networkName = data.getString("network_name") ?: ""
        val adUnitId = data.getString("max_ad_unit_id") ?: ""
        // Format labels starting with REWARDED in any letter case become REWARD, so Rewarded is
        // reported as REWARD. A missing format becomes an empty string.
        val format = data.getString("ad_format")?.let {
            when {
                it.startsWith("REWARDED", ignoreCase = true) -> "REWARD"
                else -> it
            }
        } ?: ""

        val requestId = requestIdGenerator()
        return eventsRepository.trackAdRevenue(
            placementTag = null,
            placementId = adUnitId,
            unit = format,
            network = networkName,
            revenue = revenue,
            fillRate = null,
            isInitialFill = false,
            eventTime = System.currentTimeMillis(),
            requestId = requestId
        )
    }
}
