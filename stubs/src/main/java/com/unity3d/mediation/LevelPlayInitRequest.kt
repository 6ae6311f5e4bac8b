// Stand-in for LevelPlay's LevelPlayInitRequest: the app key and user id given to LevelPlay.init.
package com.unity3d.mediation

class LevelPlayInitRequest private constructor(val appKey: String, val userId: String?) {

    class Builder(private val appKey: String) {
        private var userId: String? = null

        fun withUserId(userId: String): Builder = apply { this.userId = userId }

        fun build() = LevelPlayInitRequest(appKey, userId)
    }
}
