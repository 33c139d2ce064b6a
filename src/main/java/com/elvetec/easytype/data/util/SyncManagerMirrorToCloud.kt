package com.elvetec.easytype.data.util

private suspend fun SyncManager.mirrorToCloud(client: SupabaseClient, userId: String, epoch: Int) {
    // Wipe the user's cloud rows, mark every local row dirty, then push so the
    // cloud becomes a mirror of the local data.
    client.hardDeleteByUser("recordings", userId)
    client.hardDeleteByUser("glossary", userId)
    db.recordingDao().markAllDirty(userId)
    db.sliceDao().markAllDirty(userId)
    db.glossaryDao().markAllDirty(userId)
    // Must follow all three markAllDirty calls so this push re-uploads every local row.
    push(userId, epoch)
}
