// Stand-in for AppLovin MAX's AppLovinCmpError: the error a CMP flow may report.
package com.applovin.sdk

class AppLovinCmpError(val message: String?)
