/*
 * Names the stage where a request failed; toString gives its wire value.
 */
package com.garsavan.internal.backend

enum class RequestPhase(val wireValue: String) {
    ENCODE("encode"),
    REQUEST("request"),
    DECODE("decode");

    override fun toString(): String = wireValue
}
