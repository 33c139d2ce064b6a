package com.elvetec.easytype.ui.theme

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
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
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
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bolt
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
 * Default set, used by LocalEasyTypeIcons when no provider supplies another. Each key names a role
 * rather than a glyph, so a screen asks for icons.delete and gets whatever style the provided set
 * uses. back, forward, sendTo and signOut come from Icons.AutoMirrored, so they flip horizontally
 * in right-to-left layouts; the plain ArrowBack or Send would point the wrong way there. Two roles
 * share one glyph: explain and springClean are both AutoAwesome, so only their label or context
 * tells them apart. messages uses ChatBubbleOutline here but ChatBubble in the filled set, so the
 * two sets are not a strict Outlined/Filled swap on every key. status and sync look alike in name
 * but differ: status is the plain Sync arrows, sync is CloudSync, and stopSync is SyncDisabled.
 */
val OutlinedEasyTypeIcons = EasyTypeIcons(
    mic = Icons.Outlined.Mic,
    pause = Icons.Outlined.Pause,
    play = Icons.Outlined.PlayArrow,
    stop = Icons.Outlined.Stop,
    add = Icons.Outlined.Add,
    delete = Icons.Outlined.Delete,
    edit = Icons.Outlined.Edit,
    check = Icons.Outlined.Check,
    close = Icons.Outlined.Close,
    copy = Icons.Outlined.ContentCopy,
    refresh = Icons.Outlined.Refresh,
    settings = Icons.Outlined.Settings,
    glossary = Icons.Outlined.MenuBook,
    folder = Icons.Outlined.Folder,
    save = Icons.Outlined.Save,
    warning = Icons.Outlined.Warning,
    info = Icons.Outlined.Info,
    spellcheck = Icons.Outlined.Spellcheck,
    explain = Icons.Outlined.AutoAwesome,
    report = Icons.Outlined.Description,
    auto = Icons.Outlined.Bolt,
    status = Icons.Outlined.Sync,
    recognizing = Icons.Outlined.FiberManualRecord,
    confidenceHigh = Icons.Outlined.CheckCircle,
    confidenceLow = Icons.Outlined.Cancel,
    menu = Icons.Outlined.Menu,
    back = Icons.AutoMirrored.Outlined.ArrowBack,
    forward = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
    more = Icons.Outlined.MoreVert,
    search = Icons.Outlined.Search,
    sendTo = Icons.AutoMirrored.Outlined.Send,
    history = Icons.Outlined.History,
    messages = Icons.Outlined.ChatBubbleOutline,
    debug = Icons.Outlined.BugReport,
    account = Icons.Outlined.Person,
    recognition = Icons.Outlined.Tune,
    overlay = Icons.Outlined.Monitor,
    visual = Icons.Outlined.Palette,
    privacy = Icons.Outlined.Lock,
    profiles = Icons.Outlined.Layers,
    a11y = Icons.Outlined.Accessibility,
    sync = Icons.Outlined.CloudSync,
    backup = Icons.Outlined.CloudUpload,
    restore = Icons.Outlined.CloudDone,
    exportCsv = Icons.Outlined.TableChart,
    exportLog = Icons.Outlined.UploadFile,
    stopSync = Icons.Outlined.SyncDisabled,
    deleteForever = Icons.Outlined.DeleteForever,
    cleanUp = Icons.Outlined.CleaningServices,
    reset = Icons.Outlined.ErrorOutline,
    signOut = Icons.AutoMirrored.Outlined.Logout,
    springClean = Icons.Outlined.AutoAwesome,
)

/**
 * Must hold the same keys as OutlinedEasyTypeIcons, each mapped to the same glyph with only the
 * style switched. When a role is added or its glyph changes, update both sets together. Otherwise
 * switching sets would show a different symbol for the same action. reset maps to ErrorOutline in
 * both sets. LocalEasyTypeIcons is a staticCompositionLocalOf, so its reads are not tracked
 * individually. Providing this set in place of the outlined one therefore recomposes the whole
 * subtree under the provider, not just the composables that read an icon.
 */
val FilledEasyTypeIcons = EasyTypeIcons(
    mic = Icons.Filled.Mic,
    pause = Icons.Filled.Pause,
    play = Icons.Filled.PlayArrow,
    stop = Icons.Filled.Stop,
    add = Icons.Filled.Add,
    delete = Icons.Filled.Delete,
    edit = Icons.Filled.Edit,
    check = Icons.Filled.Check,
    close = Icons.Filled.Close,
    copy = Icons.Filled.ContentCopy,
    refresh = Icons.Filled.Refresh,
    settings = Icons.Filled.Settings,
    glossary = Icons.Filled.MenuBook,
    folder = Icons.Filled.Folder,
    save = Icons.Filled.Save,
    warning = Icons.Filled.Warning,
    info = Icons.Filled.Info,
    spellcheck = Icons.Filled.Spellcheck,
    explain = Icons.Filled.AutoAwesome,
    report = Icons.Filled.Description,
    auto = Icons.Filled.Bolt,
    status = Icons.Filled.Sync,
    recognizing = Icons.Filled.FiberManualRecord,
    confidenceHigh = Icons.Filled.CheckCircle,
    confidenceLow = Icons.Filled.Cancel,
    menu = Icons.Filled.Menu,
    back = Icons.AutoMirrored.Filled.ArrowBack,
    forward = Icons.AutoMirrored.Filled.KeyboardArrowRight,
    more = Icons.Filled.MoreVert,
    search = Icons.Filled.Search,
    sendTo = Icons.AutoMirrored.Filled.Send,
    history = Icons.Filled.History,
    messages = Icons.Filled.ChatBubble,
    debug = Icons.Filled.BugReport,
    account = Icons.Filled.Person,
    recognition = Icons.Filled.Tune,
    overlay = Icons.Filled.Monitor,
    visual = Icons.Filled.Palette,
    privacy = Icons.Filled.Lock,
    profiles = Icons.Filled.Layers,
    a11y = Icons.Filled.Accessibility,
    sync = Icons.Filled.CloudSync,
    backup = Icons.Filled.CloudUpload,
    restore = Icons.Filled.CloudDone,
    exportCsv = Icons.Filled.TableChart,
    exportLog = Icons.Filled.UploadFile,
    stopSync = Icons.Filled.SyncDisabled,
    deleteForever = Icons.Filled.DeleteForever,
    cleanUp = Icons.Filled.CleaningServices,
    reset = Icons.Filled.ErrorOutline,
    signOut = Icons.AutoMirrored.Filled.Logout,
    springClean = Icons.Filled.AutoAwesome,
)

/** Icon set provided to the composition; outlined by default. */
val LocalEasyTypeIcons = staticCompositionLocalOf { OutlinedEasyTypeIcons }
