/*
 * Enumerates five extraction levels, from FULL down to UNAVAILABLE.
 */
package com.elvetec.easytype.data.service.context

enum class ExtractionLevel {
    FULL,
    CURSOR_AND_TEXT,
    TEXT_ONLY,
    SECURE,
    UNAVAILABLE,
}
