package com.garsavan.internal.initialization

import com.garsavan.internal.util.GarsavanLogger
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/**
 * Lets the init `parameters` point the SDK at a custom backend domain instead of the
 * environment default.
 *
 * The accepted value is a scheme + host (+ optional port); a missing scheme defaults to https.
 * With http the host app's network security config must allow cleartext.
 */
internal object CustomDomain {

    private const val TAG = "CustomDomain"
    private const val SCHEME_SEPARATOR = "://"
    private const val HTTPS = "https"
    private const val HTTP = "http"
    private const val MIN_PORT = 1
    private const val MAX_PORT = 65535

    // Characters allowed in a lowercased DNS host name. IPv6 hosts are not accepted.
    private const val ALLOWED_HOST_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789-."

    /**
     * Normalize and validate [raw] into a bare `scheme://host[:port]` URL. Throws
     * [IllegalArgumentException] on blank input, whitespace, non-ASCII characters, a
     * non-http(s) scheme, a missing or invalid host, credentials, a query string, a fragment,
     * a path, or a port out of range.
     */
    fun normalizeOrThrow(raw: String): String {
        val trimmed = raw.trim()
        require(trimmed.isNotEmpty()) {
            "customDomain must not be blank"
        }
        // Whitespace anywhere in the string is invalid. Catch it here, before URI() throws its
        // generic "Illegal character" message.
        require(trimmed.none { it.isWhitespace() }) {
            "customDomain must not contain whitespace: '$raw'"
        }
        // Catches accented characters and non-ASCII lookalikes early with a clear message.
        require(trimmed.all { it.code < 0x80 }) {
            "customDomain must be ASCII only: '$raw'"
        }

        val withScheme = if (trimmed.contains(SCHEME_SEPARATOR)) trimmed else "$HTTPS$SCHEME_SEPARATOR$trimmed"
        val uri = try {
            // When the authority is not a valid server name, java.net.URI parses it as
            // registry-based and leaves host null, which the host check below rejects.
            URI(withScheme)
        } catch (e: URISyntaxException) {
            throw IllegalArgumentException("customDomain is not a valid host: '$raw'", e)
        }

        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        require(scheme == HTTPS || scheme == HTTP) {
            "customDomain scheme must be https or http, was '${uri.scheme}': '$raw'"
        }

        // Drops the trailing root dot, so "Api.Example.COM." becomes "api.example.com"; a host
        // made only of dots ends up empty and is rejected.
        val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.')
        require(!host.isNullOrEmpty()) {
            "customDomain has no valid host: '$raw'"
        }
        require(host.all { it in ALLOWED_HOST_CHARS }) {
            "customDomain host contains invalid characters: '$raw'"
        }
        // The trimEnd above removes only trailing dots, so a leading dot must be checked
        // separately.
        require(!host.startsWith('.')) {
            "customDomain host must not start with a dot: '$raw'"
        }
        require(!host.contains("..")) {
            "customDomain host must not contain an empty label: '$raw'"
        }

        require(uri.userInfo == null) {
            "customDomain must not contain credentials: '$raw'"
        }
        require(uri.query == null) {
            "customDomain must not contain a query string: '$raw'"
        }
        require(uri.fragment == null) {
            "customDomain must not contain a fragment: '$raw'"
        }

        // Path is tolerated only when empty or a single trailing slash — anything else would
        // be silently dropped from the customer's URL.
        val path = uri.path.orEmpty()
        require(path.isEmpty() || path == "/") {
            "customDomain must not contain a path, was '$path': '$raw'"
        }

        // URI reports -1 when no port is given; an explicit port 0 is rejected.
        val port = uri.port
        require(port == -1 || port in MIN_PORT..MAX_PORT) {
            "customDomain port must be between $MIN_PORT and $MAX_PORT, was $port: '$raw'"
        }

        return buildString {
            append(scheme)
            append(SCHEME_SEPARATOR)
            append(host)
            if (port != -1) {
                append(':')
                append(port)
            }
        }
    }

    /**
     * Resolve the endpoint to use for a given set of init [parameters], falling back to
     * [defaultEndpoint] when no custom domain is supplied. A present-but-invalid custom domain
     * never throws — it logs and falls back to [defaultEndpoint].
     */
    fun resolveEndpoint(parameters: Map<String, String>?, defaultEndpoint: () -> String): String {
        // Only a null map or a missing key falls back silently; a blank value is validated, logged
        // as an error, then falls back.
        val raw = parameters?.get(GarsavanInitParameterKey.CUSTOM_DOMAIN.key) ?: return defaultEndpoint()
        return try {
            val normalized = normalizeOrThrow(raw)
            GarsavanLogger.info(TAG, "Using custom Garsavan domain: $normalized")
            if (normalized.startsWith("http://")) {
                GarsavanLogger.warn(
                    TAG,
                    "customDomain uses cleartext http; the host app's network security config may block it: $normalized",
                )
            }
            normalized
        } catch (e: IllegalArgumentException) {
            GarsavanLogger.error(TAG, "Invalid custom domain, falling back to default: ${e.message}")
            defaultEndpoint()
        }
    }
}
