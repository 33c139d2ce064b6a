/*
 * Maps a stored model id string to a polish model, falling back to GLM_5 for any unmatched id.
 */
package com.elvetec.easytype.data.model

enum class ZhipuPolishModel(val id: String) {
    GLM_5("glm-5"),
    ;

    companion object {
        val DEFAULT: ZhipuPolishModel = GLM_5

        fun fromId(id: String): ZhipuPolishModel {
            return entries.firstOrNull { it.id == id } ?: DEFAULT
        }
    }
}
