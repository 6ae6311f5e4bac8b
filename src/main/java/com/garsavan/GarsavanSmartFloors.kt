package com.garsavan

/**
 * Smart floors state of the current user.
 *
 * @property userGroup The group the user was assigned to.
 * @property isForcedHoldout True when the user was put in holdout because initialization failed.
 */
data class GarsavanSmartFloors(
    val userGroup: GarsavanUserGroup,
    val isForcedHoldout: Boolean = false,
)
