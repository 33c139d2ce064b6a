/*
 * Supplies the Compose UI with icons chosen by role instead of by glyph. A data class holds one
 * ImageVector per role, two instances fill it from the Material Outlined and Filled icon families,
 * and a static CompositionLocal hands the current set to composables, starting with the outlined
 * one. A screen reads localEasyTypeIcons.current and takes a property such as record or delete. A
 * CompositionLocalProvider higher in the tree can swap in the filled set. Back, chevron, send and
 * logout come from the AutoMirrored families in both sets. Enhance and autoAwesome resolve to the
 * same AutoAwesome glyph.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Spellcheck
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SyncDisabled
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Accessibility
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Monitor
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Spellcheck
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.SyncDisabled
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Every property is a required constructor parameter with no default value. Adding a role
 * therefore forces both OutlinedEasyTypeIcons and FilledEasyTypeIcons to name a vector for it, or
 * the code does not compile. The comment groups such as Recording or Cloud sync are only for
 * readability and carry no meaning at runtime. Because this is a data class, copy(...) can build a
 * variant of a set that overrides a few roles and keeps the rest. That variant can then be
 * provided through localEasyTypeIcons like either built-in set.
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


/**
 * Default set, used by localEasyTypeIcons when no provider supplies another. Each key names a role
 * rather than a glyph, so a screen asks for icons.delete and gets whatever style the provided set
 * uses. back, forward, sendTo and signOut come from Icons.AutoMirrored, so they flip horizontally
 * in right-to-left layouts; the plain ArrowBack or Send would point the wrong way there. Two roles
 * share one glyph: explain and springClean are both AutoAwesome, so only their label or context
 * tells them apart. messages uses ChatBubbleOutline here but ChatBubble in the filled set, so the
 * two sets are not a strict Outlined/Filled swap on every key. status and sync look alike in name
 * but differ: status is the plain Sync arrows, sync is CloudSync, and stopSync is SyncDisabled.
 */
val OutlinedEasyTypeIcons = EasyTypeIcons(
    record = Icons.Outlined.Mic,
    pause = Icons.Outlined.Pause,
    resume = Icons.Outlined.PlayArrow,
    stop = Icons.Outlined.Stop,
    add = Icons.Outlined.Add,
    delete = Icons.Outlined.Delete,
    edit = Icons.Outlined.Edit,
    confirm = Icons.Outlined.Check,
    close = Icons.Outlined.Close,
    copy = Icons.Outlined.ContentCopy,
    retry = Icons.Outlined.Refresh,
    settings = Icons.Outlined.Settings,
    glossary = Icons.Outlined.MenuBook,
    folder = Icons.Outlined.Folder,
    save = Icons.Outlined.Save,
    warning = Icons.Outlined.Warning,
    info = Icons.Outlined.Info,
    spellcheck = Icons.Outlined.Spellcheck,
    enhance = Icons.Outlined.AutoAwesome,
    description = Icons.Outlined.Description,
    archive = Icons.Outlined.Archive,
    sync = Icons.Outlined.Sync,
    dot = Icons.Outlined.FiberManualRecord,
    success = Icons.Outlined.CheckCircle,
    failure = Icons.Outlined.Cancel,
    menu = Icons.Outlined.Menu,
    back = Icons.AutoMirrored.Outlined.ArrowBack,
    chevron = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
    more = Icons.Outlined.MoreVert,
    search = Icons.Outlined.Search,
    send = Icons.AutoMirrored.Outlined.Send,
    history = Icons.Outlined.History,
    chat = Icons.Outlined.ChatBubbleOutline,
    debug = Icons.Outlined.BugReport,
    person = Icons.Outlined.Person,
    tune = Icons.Outlined.Tune,
    screen = Icons.Outlined.Monitor,
    palette = Icons.Outlined.Palette,
    lock = Icons.Outlined.Lock,
    overlay = Icons.Outlined.Layers,
    accessibility = Icons.Outlined.Accessibility,
    cloudSync = Icons.Outlined.CloudSync,
    cloudUpload = Icons.Outlined.CloudUpload,
    cloudDone = Icons.Outlined.CloudDone,
    table = Icons.Outlined.TableChart,
    uploadFile = Icons.Outlined.UploadFile,
    syncDisabled = Icons.Outlined.SyncDisabled,
    deleteForever = Icons.Outlined.DeleteForever,
    cleaning = Icons.Outlined.CleaningServices,
    errorOutline = Icons.Outlined.ErrorOutline,
    logout = Icons.AutoMirrored.Outlined.Logout,
    autoAwesome = Icons.Outlined.AutoAwesome,
)

/**
 * Must hold the same keys as OutlinedEasyTypeIcons, each mapped to the same glyph with only the
 * style switched. When a role is added or its glyph changes, update both sets together. Otherwise
 * switching sets would show a different symbol for the same action. reset maps to ErrorOutline in
 * both sets. localEasyTypeIcons is a staticCompositionLocalOf, so its reads are not tracked
 * individually. Providing this set in place of the outlined one therefore recomposes the whole
 * subtree under the provider, not just the composables that read an icon.
 */
val FilledEasyTypeIcons = EasyTypeIcons(
    record = Icons.Filled.Mic,
    pause = Icons.Filled.Pause,
    resume = Icons.Filled.PlayArrow,
    stop = Icons.Filled.Stop,
    add = Icons.Filled.Add,
    delete = Icons.Filled.Delete,
    edit = Icons.Filled.Edit,
    confirm = Icons.Filled.Check,
    close = Icons.Filled.Close,
    copy = Icons.Filled.ContentCopy,
    retry = Icons.Filled.Refresh,
    settings = Icons.Filled.Settings,
    glossary = Icons.Filled.MenuBook,
    folder = Icons.Filled.Folder,
    save = Icons.Filled.Save,
    warning = Icons.Filled.Warning,
    info = Icons.Filled.Info,
    spellcheck = Icons.Filled.Spellcheck,
    enhance = Icons.Filled.AutoAwesome,
    description = Icons.Filled.Description,
    archive = Icons.Filled.Archive,
    sync = Icons.Filled.Sync,
    dot = Icons.Filled.FiberManualRecord,
    success = Icons.Filled.CheckCircle,
    failure = Icons.Filled.Cancel,
    menu = Icons.Filled.Menu,
    back = Icons.AutoMirrored.Filled.ArrowBack,
    chevron = Icons.AutoMirrored.Filled.KeyboardArrowRight,
    more = Icons.Filled.MoreVert,
    search = Icons.Filled.Search,
    send = Icons.AutoMirrored.Filled.Send,
    history = Icons.Filled.History,
    chat = Icons.Filled.ChatBubble,
    debug = Icons.Filled.BugReport,
    person = Icons.Filled.Person,
    tune = Icons.Filled.Tune,
    screen = Icons.Filled.Monitor,
    palette = Icons.Filled.Palette,
    lock = Icons.Filled.Lock,
    overlay = Icons.Filled.Layers,
    accessibility = Icons.Filled.Accessibility,
    cloudSync = Icons.Filled.CloudSync,
    cloudUpload = Icons.Filled.CloudUpload,
    cloudDone = Icons.Filled.CloudDone,
    table = Icons.Filled.TableChart,
    uploadFile = Icons.Filled.UploadFile,
    syncDisabled = Icons.Filled.SyncDisabled,
    deleteForever = Icons.Filled.DeleteForever,
    cleaning = Icons.Filled.CleaningServices,
    errorOutline = Icons.Filled.ErrorOutline,
    logout = Icons.AutoMirrored.Filled.Logout,
    autoAwesome = Icons.Filled.AutoAwesome,
)

/** Icon set provided to the composition; outlined by default. */
val localEasyTypeIcons = staticCompositionLocalOf { OutlinedEasyTypeIcons }
