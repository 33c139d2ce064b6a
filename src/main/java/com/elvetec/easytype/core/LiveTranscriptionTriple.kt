/*
 * Bundles a recording with its confirmed text and cutoff index into a Triple, unchanged.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording

suspend fun liveTranscriptionTriple(
        recording: Recording,
        confirmed: String,
        confirmedMaxIdx: Int
    ): Triple<Recording, String, Int> =
        Triple(recording, confirmed, confirmedMaxIdx)
