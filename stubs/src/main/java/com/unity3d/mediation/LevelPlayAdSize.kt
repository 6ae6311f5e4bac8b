// Stand-in for LevelPlay's LevelPlayAdSize: banner, MREC and adaptive banner sizes in dp.
package com.unity3d.mediation

import android.content.Context

class LevelPlayAdSize private constructor(val width: Int, val height: Int) {

    companion object {
        @JvmField
        val BANNER = LevelPlayAdSize(320, 50)

        @JvmField
        val MEDIUM_RECTANGLE = LevelPlayAdSize(300, 250)

        /** The given width, 90 dp high from 728 dp wide, else 50 dp. */
        @JvmStatic
        fun createAdaptiveAdSize(context: Context, width: Int): LevelPlayAdSize? =
            LevelPlayAdSize(width, if (width >= 728) 90 else 50)
    }
}
