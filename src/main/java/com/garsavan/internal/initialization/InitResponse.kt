package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

/**
 * Result of initialization. The user's group is carried by the concrete variant.
 *
 * Cache-hit info is carried on the variant itself, together with the timestamp of the cached data.
 */
internal sealed class InitResponse {
    /** User is in the trial cohort. */
    data class Trial(
        override val usedCachedData: Boolean = false,
        override val cacheTimestamp: Long? = null,
    ) : InitResponse() {
        /**
         * Declared in the body rather than the constructor, so it is left out of equals, hashCode
         * and copy.
         */
        override val userGroup: GarsavanUserGroup = GarsavanUserGroup.TRIAL
    }

    /** User is in the holdout cohort. */
    data class Holdout(
        override val usedCachedData: Boolean = false,
        override val cacheTimestamp: Long? = null,
    ) : InitResponse() {
        override val userGroup: GarsavanUserGroup = GarsavanUserGroup.HOLDOUT
    }

    /**
     * Each variant fixes its own group, so callers read the group without checking the type.
     */
    abstract val userGroup: GarsavanUserGroup
    abstract val usedCachedData: Boolean
    abstract val cacheTimestamp: Long?
}
