// Stand-in for LevelPlay's LevelPlayAdError: a load or display error.
package com.unity3d.mediation

class LevelPlayAdError(val errorCode: Int, val errorMessage: String)
