package com.garsavan.internal.initialization

/**
 * Keys looked up in the init `parameters` map.
 */
enum class GarsavanInitParameterKey(val key: String) {
    /**
     * Renaming this string changes the parameter name callers must pass.
     */
    CUSTOM_DOMAIN("customDomain"),
}
