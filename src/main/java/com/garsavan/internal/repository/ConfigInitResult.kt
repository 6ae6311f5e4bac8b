package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse

internal data class ConfigInitResult(
	val initResponse: InitResponse,
	val usedCachedData: Boolean,
	val cacheTimestamp: Long?,
	val mediationSettings: MediationSettings?,
	val registeredAdUnits: AdUnitsRegistered?,
	/** True when this init forced holdout. */
	val isForcedHoldout: Boolean = false,
	/** True when the init call hit the timeout. */
	val didTimeout: Boolean = false,
	/** True when the strategy was recovered from the cache. */
	val recoveredStrategyFromCache: Boolean = false,
) {
	/**
	 * Derived from the booleans so it can never disagree with them.
	 */
	val outcome: InitOutcome = when {
		// Checked first, so a forced holdout reports FORCE_HOLDOUT even when cached data was also
		// used.
		isForcedHoldout -> InitOutcome.FORCE_HOLDOUT
		// didTimeout and recoveredStrategyFromCache never affect the outcome; only usedCachedData
		// separates CACHE from FRESH.
		usedCachedData -> InitOutcome.CACHE
		else -> InitOutcome.FRESH
	}
}
