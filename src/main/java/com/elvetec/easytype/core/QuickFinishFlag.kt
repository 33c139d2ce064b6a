/*
 * Returns the given quickFinish value unchanged, from a suspend function.
 */
package com.elvetec.easytype.core

suspend fun quickFinishFlag(quickFinish: Boolean): Boolean = quickFinish
