/*
 * Carries initialization data; the parallel-loading flag defaults to true when the constructor
 * omits it.
 */
package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

internal data class InitializationResponse(
    val userGroup: GarsavanUserGroup,
    val applovinAdUnitsToDisableB2B: List<String>,
    val isParallelLoading: Boolean = true
)
