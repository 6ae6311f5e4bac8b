/*
 * Pairs a short host id, used in switch logs, with the endpoint origin that IngestHostSelector
 * rotates through.
 */
package com.garsavan.internal.backend

internal data class IngestHost(val id: String, val origin: String)
