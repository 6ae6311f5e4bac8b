/*
 * Renaming a constant changes the value that is sent.
 */
package com.garsavan.ads

/**
 * Ad formats; the names are sent as wire values.
 */
enum class GarsavanAdFormatType {
    INTER,
    REWARD,
    BANNER,
    MREC,
}
