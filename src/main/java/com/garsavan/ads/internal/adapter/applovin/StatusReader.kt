/*
 * Holds a reflected class with its two optional accessor methods, getStatus and getCode.
 */
package com.garsavan.ads.internal.adapter.applovin

import java.lang.reflect.Method

private class StatusReader(
    val type: Class<*>,
    val getStatus: Method?,
    val getCode: Method?,
)
