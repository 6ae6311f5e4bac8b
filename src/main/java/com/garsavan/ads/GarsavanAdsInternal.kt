package com.garsavan.ads

import com.garsavan.internal.repository.ConfigInitResult
import kotlinx.coroutines.Job

/**
 * The ads API plus the init step the SDK runs once the config is known.
 */
internal interface GarsavanAdsInternal : GarsavanAds {
    /**
     * Finishes ads initialization with [configResult]; the returned Job completes when it is done.
     */
    fun init(configResult: Result<ConfigInitResult>, userId: String): Job
}
