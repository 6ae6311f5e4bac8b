// Stand-in for LevelPlay's LevelPlayReward: the reward passed to onAdRewarded (the SDK reads none of its members).
package com.unity3d.mediation.rewarded

/**
 * No reward name or amount, unlike LevelPlay's.
 */
class LevelPlayReward internal constructor()
