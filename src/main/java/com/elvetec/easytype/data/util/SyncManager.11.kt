package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import org.json.JSONObject

class SyncManager {

    enum class SyncStatus {
        IDLE, SYNCING, SUCCESS, FAILED
    }

    // Missing keys, JSON nulls, empty strings and the literal text "null" all map to null.
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val str = optString(key)
        return if (str.isNullOrEmpty() || str == "null") null else str
    }

    /**
     * Only "id" is required: getString throws JSONException when it is missing, while every other
     * field falls back to a default.
     */
    private fun parseRecording(json: JSONObject): Recording {
        // Uppercasing matches the enum constant names, so "completed" becomes COMPLETED; an
        // unrecognised status also falls back to COMPLETED below.
        val statusStr = json.optString("status", "completed").uppercase()
        // isNull is true for both a missing and a JSON-null "deleted_at", so either leaves
        // deletedAt null. Any timestamp that parses to zero or less counts as absent, and
        // updatedAt and createdAt then take the current time.
        return Recording(
            id = json.getString("id"),
            userId = json.optString("user_id", "local"),
            rawText = json.optStringOrNull("raw_text"),
            cleanedText = json.optStringOrNull("cleaned_text"),
            provider = json.optStringOrNull("provider"),
            durationSeconds = json.optDouble("duration", 0.0),
            sliceCount = json.optInt("slice_count", 0),
            status = try { RecordingStatus.valueOf(statusStr) } catch (e: Exception) { RecordingStatus.COMPLETED },
            deviceId = json.optString("device_id", ""),
            errorMessage = json.optStringOrNull("error"),
            deletedAt = if (json.isNull("deleted_at")) null else parseIsoToMillis(json.optString("deleted_at")).takeIf { it > 0L },
            updatedAt = parseIsoToMillis(json.optString("updated_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            createdAt = parseIsoToMillis(json.optString("created_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            needsUpload = false,
            contextText = json.optStringOrNull("context_text"),
            postProcessRawOutput = json.optStringOrNull("post_process_raw_output"),
            humanCorrectedText = json.optStringOrNull("human_corrected_text")
        )
    }

    /**
     * Follows the same id, default and timestamp rules as parseRecording.
     */
    private fun parseGlossaryItem(json: JSONObject): GlossaryItem {
        return GlossaryItem(
            id = json.getString("id"),
            userId = json.optString("user_id", "local"),
            content = json.optString("content", ""),
            deletedAt = if (json.isNull("deleted_at")) null else parseIsoToMillis(json.optString("deleted_at")).takeIf { it > 0L },
            updatedAt = parseIsoToMillis(json.optString("updated_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            createdAt = parseIsoToMillis(json.optString("created_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            needsUpload = false
        )
    }

    /**
     * Slices have no createdAt; a missing or unrecognised status becomes PENDING, and a missing
     * recording_id becomes an empty string.
     */
    private fun parseSlice(json: JSONObject): Slice {
        return Slice(
            id = json.getString("id"),
            userId = json.optString("user_id", "local"),
            recordingId = json.optString("recording_id", ""),
            sliceIndex = json.optInt("slice_index", 0),
            filename = json.optString("filename", ""),
            status = try { SliceStatus.valueOf(json.optString("status", "pending").uppercase()) } catch (e: Exception) { SliceStatus.PENDING },
            rawText = json.optStringOrNull("raw_text"),
            durationSeconds = json.optDouble("duration", 0.0),
            provider = json.optStringOrNull("provider"),
            error = json.optStringOrNull("error"),
            deletedAt = if (json.isNull("deleted_at")) null else parseIsoToMillis(json.optString("deleted_at")).takeIf { it > 0L },
            updatedAt = parseIsoToMillis(json.optString("updated_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            needsUpload = false
        )
    }
}
