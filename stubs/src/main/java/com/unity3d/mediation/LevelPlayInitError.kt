// Stand-in for LevelPlay's LevelPlayInitError: the error a failed init reports.
package com.unity3d.mediation

class LevelPlayInitError(val errorMessage: String)
