/*
 * Forwards an initialization error as a show failure for one format to an optional suspend
 * tracker, passing the format name, the error text, the init outcome and the holdout flag, with no
 * mediator name.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.InitOutcome

internal class InitErrorShowFailedTracking(
    private val trackAdShowFailed: (suspend (String, String, InitOutcome?, Boolean) -> Unit)?,
    private val adFormatType: GarsavanAdFormatType,
    private val errorMsg: String,
    private val impl: GarsavanAdsImpl,
    private val isHoldout: Boolean
) {
    suspend fun execute() {
        // A null tracker makes this a no-op. The init outcome is read at call time, so it is the
        // value current then.
        if (trackAdShowFailed != null) {
            // The tracker runs inline in the caller's coroutine, so its suspension suspends
            // execute.
            trackAdShowFailed.invoke(
                adFormatType.name, errorMsg,
                impl.configRepository.initOutcome, isHoldout
            )
        }
    }
}
