// Stand-in for LevelPlay's LevelPlayInitListener: what an init listener implements.
package com.unity3d.mediation

interface LevelPlayInitListener {
    fun onInitSuccess(configuration: LevelPlayConfiguration)

    fun onInitFailed(error: LevelPlayInitError)
}
