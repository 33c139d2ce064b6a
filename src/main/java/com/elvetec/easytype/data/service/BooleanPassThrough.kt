/*
 * Wraps a boolean in a suspend invoke operator that returns it unchanged.
 */
package com.elvetec.easytype.data.service

internal class BooleanPassThrough {
    suspend operator fun invoke(value: Boolean): Boolean = value
}
