// Stand-in for AppLovin MAX's MaxReward: the reward passed to onUserRewarded (the SDK reads none of its members).
package com.applovin.mediation

/**
 * Empty, unlike AppLovin MAX's MaxReward, which has getLabel and getAmount.
 */
interface MaxReward
