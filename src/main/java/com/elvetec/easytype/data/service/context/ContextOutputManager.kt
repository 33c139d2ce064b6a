/*
 * Writes a ContextResult as indented JSON to context.json in the per-recording directory that
 * RecordingFileManager supplies, and reads that file back. The file's location depends only on
 * recordingId, so a later save for the same id replaces the earlier one. load gives back the raw
 * JSON text, not a parsed object.
 */
package com.elvetec.easytype.data.service.context

import com.elvetec.easytype.data.util.RecordingFileManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ContextOutputManager(private val fileManager: RecordingFileManager) {

    /**
     * Builds three nested objects. The ocrResult key is left out entirely when the result carries
     * no OCR output.
     */
    fun save(recordingId: String, result: ContextResult) {
        val json = JSONObject().apply {
            put("finalContext", JSONObject().apply {
                put("contextText", result.finalContext.contextText)
                put("textSource", result.finalContext.textSource)
                put("confidence", result.finalContext.confidence)
                // With org.json, put with a null value removes the key, so a null app, packageName
                // or window leaves no entry at all.
                put("app", result.finalContext.app)
                put("packageName", result.finalContext.packageName)
                put("window", result.finalContext.window)
                put("injectionMethod", result.finalContext.injectionMethod)
                // The issues list is wrapped in a JSONArray so it is written as an array of
                // strings.
                put("issues", JSONArray(result.finalContext.issues))
            })
            put("textContext", JSONObject().apply {
                put("appName", result.textContext.appName)
                put("windowTitle", result.textContext.windowTitle)
                put("fullText", result.textContext.fullText)
                put("cursorOffset", result.textContext.cursorOffset)
                put("elementRole", result.textContext.elementRole)
            })
            result.ocrResult?.let {
                put("ocrResult", JSONObject().apply {
                    put("text", it.text)
                    put("confidence", it.confidence)
                    put("isAvailable", it.isAvailable)
                })
            }
        }

        val dir = fileManager.contextDirectory(recordingId)
        // mkdirs creates any missing parent directories, and its result is ignored, so a directory
        // that already exists is fine.
        dir.mkdirs()
        // toString(2) indents by two spaces, and writeText overwrites any previous context.json
        // for this recording.
        File(dir, "context.json").writeText(json.toString(2))
    }

    /**
     * Returns null when save has not yet written a file for this recording.
     */
    fun load(recordingId: String): String? {
        val file = File(fileManager.contextDirectory(recordingId), "context.json")
        return if (file.exists()) file.readText() else null
    }
}
