/*
 * Distinguishes two app store types as enum constants.
 */
package com.garsavan.internal.backend.model

enum class AppStoreType {
    AppStore,
    GooglePlayStore,
}
