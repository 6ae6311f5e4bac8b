/*
 * Two internal initialization modes, normal and holdout.
 */
package com.garsavan.ads.initialization

internal enum class InitializationType {
    NORMAL,
    HOLDOUT,
}
