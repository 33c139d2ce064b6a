/*
 * Converts a list of provider definitions and a selected model reference to and from JSON strings
 * with org.json. The public writers build nested arrays through private helpers for providers,
 * models and capability sets, and the public readers walk back the same shape. Each reader returns
 * null on null, blank or malformed input and never throws.
 */
package com.elvetec.easytype.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * 模型服务 JSON 序列化工具。
 *
 * Schema:
 *   providers : [{ id, name, baseUrl, apiKey, builtin, models:[{ id, name, capabilities:[...], builtin }] }]
 *   selected  : { "p":"<providerId>", "m":"<modelId>" }
 */
object ModelServiceJson {

    /**
     * Capabilities are stored by enum constant name, so a renamed ModelCapability constant is
     * dropped on read.
     */
    private fun capsToJson(caps: Set<ModelCapability>): JSONArray = JSONArray().apply {
        caps.forEach { put(it.name) }
    }

    private fun capsFromJson(arr: JSONArray?): Set<ModelCapability> {
        if (arr == null) return emptySet()
        // LinkedHashSet keeps the stored order and collapses duplicates, so two equal names give
        // one entry.
        val out = LinkedHashSet<ModelCapability>()
        for (i in 0 until arr.length()) {
            // An unknown name or a non-string element is skipped, so the model itself still loads.
            runCatching { out.add(ModelCapability.valueOf(arr.getString(i))) }
        }
        return out
    }

    private fun modelToJson(m: ModelDef): JSONObject = JSONObject().apply {
        put("id", m.id)
        put("name", m.name)
        put("capabilities", capsToJson(m.capabilities))
        put("builtin", m.builtin)
    }

    /**
     * A missing name falls back to the id, but a missing id throws.
     */
    private fun modelFromJson(o: JSONObject): ModelDef = ModelDef(
        id = o.getString("id"),
        name = o.optString("name", o.getString("id")),
        capabilities = capsFromJson(o.optJSONArray("capabilities")),
        builtin = o.optBoolean("builtin", false)
    )

    private fun providerToJson(p: ProviderDef): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("name", p.name)
        put("baseUrl", p.baseUrl)
        put("apiKey", p.apiKey)
        put("builtin", p.builtin)
        put("models", JSONArray().apply { p.models.forEach { put(modelToJson(it)) } })
    }

    /**
     * id, name and baseUrl are required; apiKey, builtin and models default to "", false and an
     * empty list.
     */
    private fun providerFromJson(o: JSONObject): ProviderDef = ProviderDef(
        id = o.getString("id"),
        name = o.getString("name"),
        baseUrl = o.getString("baseUrl"),
        apiKey = o.optString("apiKey", ""),
        builtin = o.optBoolean("builtin", false),
        models = o.optJSONArray("models")?.let { arr ->
            (0 until arr.length()).map { modelFromJson(arr.getJSONObject(it)) }
        } ?: emptyList()
    )

    fun providersToJson(list: List<ProviderDef>): String =
        JSONArray().apply { list.forEach { put(providerToJson(it)) } }.toString()

    fun providersFromJson(s: String?): List<ProviderDef>? {
        if (s.isNullOrBlank()) return null
        // One bad provider or model discards the whole list instead of returning the readable
        // entries.
        return runCatching {
            val arr = JSONArray(s)
            (0 until arr.length()).map { providerFromJson(arr.getJSONObject(it)) }
        }.getOrNull()
    }

    fun refToJson(r: ModelRef): String = JSONObject().apply {
        put("p", r.providerId)
        put("m", r.modelId)
    }.toString()

    fun refFromJson(s: String?): ModelRef? {
        if (s.isNullOrBlank()) return null
        return runCatching {
            val o = JSONObject(s)
            ModelRef(o.getString("p"), o.getString("m"))
        }.getOrNull()
    }
}
