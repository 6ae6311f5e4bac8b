package com.garsavan.ads

/**
 * An ad load or show error.
 *
 * @property message The error message, if any.
 * @property adUnitId The ad unit the error belongs to, if known.
 * @property code The mediation's error code, if any.
 * @property description A longer description of the error, if any.
 */
data class GarsavanAdError(
    val message: String?,
    val adUnitId: String?,
    val code: Int? = null,
    val description: String? = null,
)
