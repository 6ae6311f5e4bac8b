package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.StateFlow

/**
 * init and refreshCache suspend, so they must be called from a coroutine.
 */
internal interface ConfigRepository {
	/**
	 * Each replacement changes strategyUpdates; as a StateFlow it conflates, so a slow collector
	 * may see only the latest count.
	 */
	val strategy: Strategy?

	/**
	 * Counter that changes each time the live strategy is replaced.
	 * */
	val strategyUpdates: StateFlow<Int>
	val mediationSettings: MediationSettings?
	val registeredAdUnits: AdUnitsRegistered?
	val requestId: String

	/**
	 * Initializes the configuration and returns the result.
	 * */
	suspend fun init(): ConfigInitResult

	/**
	 * Strategy refresh, gated by [STRATEGY_REFRESH_COOLDOWN_MS].
	 * */
	suspend fun refreshCache()

	/**
	 * Outcome of the most recent init.
	 * */
	val initOutcome: InitOutcome?

	/**
	 * Whether the SDK is currently in holdout mode.
	 * */
	val isHoldout: Boolean

	companion object {
		/** Minimum gap between strategy refreshes: 2 minutes. */
		const val STRATEGY_REFRESH_COOLDOWN_MS = 2 * 60 * 1000L
		/**
		 * 5000 ms, which is 5 seconds.
		 */
		const val FIRST_INIT_TIMEOUT_MS = 5000L
	}
}
