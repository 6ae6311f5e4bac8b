package com.garsavan.ads.internal.adapter

import kotlinx.coroutines.flow.Flow

/**
 * Base of the loading strategies whose idle loops wake up on [wakeupUpdates].
 */
internal abstract class FullscreenAdStrategy : LoadingStrategy {
    /** A count that changes whenever idle loops should look at the strategy again. */
    internal abstract val wakeupUpdates: Flow<Int>
}
