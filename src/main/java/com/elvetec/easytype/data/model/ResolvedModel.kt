/*
 * Groups provider and model ids with an API key and base URL.
 */
package com.elvetec.easytype.data.model

data class ResolvedModel(
    val providerId: String,
    val modelId: String,
    val apiKey: String,
    val baseUrl: String
)
