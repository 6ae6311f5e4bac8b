/*
 * Enumerates the two app store kinds this type can name.
 */
package com.garsavan.ads.backend.model

enum class AppStoreType {
    AppStore,
    GooglePlayStore
}
