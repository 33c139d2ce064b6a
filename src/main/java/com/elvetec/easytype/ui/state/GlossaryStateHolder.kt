/*
 * Lists the current user's glossary terms from the local database and applies adds, edits and soft
 * deletes to them. A sync push is scheduled after each write.
 */
package com.elvetec.easytype.ui.state

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.GlossaryItem
import kotlinx.coroutines.flow.Flow

class GlossaryStateHolder(private val app: EasyTypeApp) {
    /**
     * The user id is read once, when the holder is constructed.
     */
    val items: Flow<List<GlossaryItem>> = app.db.glossaryDao()
        .getAll(app.settings.currentUserId)

    suspend fun addTerm(text: String) {
        // Blank input returns early, so nothing is stored and no push is scheduled.
        if (text.isBlank()) return
        app.db.glossaryDao().insert(
            GlossaryItem(userId = app.settings.currentUserId, content = text.trim())
        )
        app.syncManager.schedulePush()
    }

    suspend fun updateTerm(item: GlossaryItem, text: String) {
        // Stamps the edit time and marks the row dirty before saving.
        app.db.glossaryDao().update(
            item.copy(content = text.trim(), updatedAt = System.currentTimeMillis(), dirty = true)
        )
        app.syncManager.schedulePush()
    }

    suspend fun deleteTerm(item: GlossaryItem) {
        app.db.glossaryDao().softDelete(item.id, System.currentTimeMillis())
        app.syncManager.schedulePush()
    }
}
