/*
 * Calling an instance returns a fresh random UUID in its string form.
 */
package com.garsavan.internal.service

import java.util.UUID

internal class UniqueIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
