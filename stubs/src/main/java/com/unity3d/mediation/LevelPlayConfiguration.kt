// Stand-in for LevelPlay's LevelPlayConfiguration: the configuration a successful init hands over (the SDK reads none of its members).
package com.unity3d.mediation

class LevelPlayConfiguration internal constructor()
