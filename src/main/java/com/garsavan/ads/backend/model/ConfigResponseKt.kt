@file:JvmName("ConfigResponseKt")

package com.garsavan.ads.backend.model

/** Serial name of the field holding the AppLovin ad units. */
const val applovinAdUnitsConfigKey = "adunits_applovin"
