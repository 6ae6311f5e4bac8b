/*
 * Carries an optional per-load bid floor set through a builder; the private constructor makes
 * build the only way to create one.
 */
package com.garsavan.ads

/**
 * Per-load ad settings; build one with [Builder].
 *
 * @property overrideBidFloor The bid floor to load with instead of the configured one, if set.
 */
class GarsavanAdConfig private constructor(val overrideBidFloor: Double?) {
    /**
     * Builds a [GarsavanAdConfig].
     */
    class Builder {
        /**
         * Stays null unless the setter is called, so build alone gives a config with no override.
         */
        private var overrideBidFloor: Double? = null

        /**
         * Sets the bid floor to load with.
         */
        fun setOverrideBidFloor(overrideBidFloor: Double): Builder {
            this.overrideBidFloor = overrideBidFloor
            return this
        }

        /**
         * Returns the config.
         */
        fun build(): GarsavanAdConfig = GarsavanAdConfig(overrideBidFloor)
    }
}
