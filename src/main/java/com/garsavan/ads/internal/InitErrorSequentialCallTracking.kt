/*
 * Reports an initialization error against a format by calling an optional suspend tracker with, in
 * order, the format name, the error text, the current init outcome, the holdout flag and the
 * mediator name.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.backend.model.InitOutcome

internal class InitErrorSequentialCallTracking(
    private val trackSequentialCall: (suspend (String, String, InitOutcome?, Boolean, String) -> Unit)?,
    private val adFormatType: GarsavanAdFormatType,
    private val errorMsg: String,
    private val impl: GarsavanAdsImpl,
    private val isHoldout: Boolean
) {
    suspend fun execute() {
        // Does nothing when no tracker was supplied. The init outcome is read when execute runs,
        // not when this object is built.
        if (trackSequentialCall != null) {
            // invoke on the nullable property compiles because the private val smart-casts after
            // the null check.
            trackSequentialCall.invoke(
                adFormatType.name,
                errorMsg,
                impl.configRepository.initOutcome,
                isHoldout,
                impl.mediatorName
            )
        }
    }
}
