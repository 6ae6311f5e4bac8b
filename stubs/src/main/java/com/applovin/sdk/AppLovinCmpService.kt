// Stand-in for AppLovin MAX's AppLovinCmpService: the CMP flow always completes without error; a CMP counts as supported when the terms-and-privacy flow is enabled.
package com.applovin.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper

class AppLovinCmpService internal constructor(private val settings: AppLovinSdkSettings) {

    /** Read back by tests: how many times [showCmpForExistingUser] was called. */
    @Volatile
    var showCount = 0
        private set

    /** Answers [listener] later on the main looper, with no error. */
    fun showCmpForExistingUser(activity: Activity, listener: OnCompletedListener) {
        // No form is shown and no error is ever reported, while MAX runs the CMP's consent flow
        // for the user.
        showCount++
        Handler(Looper.getMainLooper()).post { listener.onCompleted(null) }
    }

    fun hasSupportedCmp(): Boolean = settings.termsAndPrivacyPolicyFlowSettings.isEnabled

    fun interface OnCompletedListener {
        fun onCompleted(error: AppLovinCmpError?)
    }
}
