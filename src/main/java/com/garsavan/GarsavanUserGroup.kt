package com.garsavan

/**
 * The smart floors group a user belongs to.
 */
enum class GarsavanUserGroup {
    /** The user gets Garsavan's smart floors. */
    TRIAL,

    /** The user is served by the publisher's own ad units, for comparison. */
    HOLDOUT,
}
