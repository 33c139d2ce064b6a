package com.elvetec.easytype.ui.theme

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every icon is a required constructor parameter with no default, so building a set means
 * supplying all of them, and adding a property breaks every existing constructor call. Being a
 * data class, a set can be derived with copy() to swap single icons, and componentN() follows
 * declaration order, so reordering properties changes destructuring.
 */
data class EasyTypeIcons(
    // Recording
    val record: ImageVector,
    val pause: ImageVector,
    val resume: ImageVector,
    val stop: ImageVector,

    // Actions
    val add: ImageVector,
    val delete: ImageVector,
    val edit: ImageVector,
    val confirm: ImageVector,
    val close: ImageVector,
    val copy: ImageVector,
    val retry: ImageVector,
    val settings: ImageVector,
    val glossary: ImageVector,
    val folder: ImageVector,
    val save: ImageVector,
    val warning: ImageVector,
    val info: ImageVector,

    // TextFix
    val spellcheck: ImageVector,
    val enhance: ImageVector,

    // File
    val description: ImageVector,
    val archive: ImageVector,

    // Sync
    val sync: ImageVector,

    // Status
    val dot: ImageVector,
    val success: ImageVector,
    val failure: ImageVector,

    // Nav
    val menu: ImageVector,
    val back: ImageVector,
    val chevron: ImageVector,
    val more: ImageVector,
    val search: ImageVector,
    val send: ImageVector,

    // Navigation
    val history: ImageVector,
    val chat: ImageVector,
    val debug: ImageVector,
    val person: ImageVector,

    // Permissions
    val tune: ImageVector,
    val screen: ImageVector,
    val palette: ImageVector,
    val lock: ImageVector,
    val overlay: ImageVector,
    val accessibility: ImageVector,

    // Cloud sync
    val cloudSync: ImageVector,
    val cloudUpload: ImageVector,
    val cloudDone: ImageVector,
    val table: ImageVector,
    val uploadFile: ImageVector,
    val syncDisabled: ImageVector,

    // Cleanup
    val deleteForever: ImageVector,
    val cleaning: ImageVector,

    // Misc
    val errorOutline: ImageVector,
    val logout: ImageVector,
    val autoAwesome: ImageVector,
)
