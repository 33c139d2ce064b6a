/*
 * Renders the chat page: a navigation drawer that lists recent sessions beside a message list,
 * both fed from flows collected off one ChatStateHolder. ChatScreen turns drawer and top-bar
 * actions into coroutine or holder calls, and ChatContent stays stateless apart from the draft
 * text and scroll position. TOOL messages are never drawn as bubbles; they are indexed by
 * toolCallId, and each matching ToolCallCard under an assistant message shows the result.
 * describeRecallArgs turns a tool call's JSON arguments into the card's header summary. When there
 * are no messages, tapping a suggestion pill sends its fixed prompt through the same onSend path
 * as the composer.
 */
package com.elvetec.easytype.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import com.elvetec.easytype.MainNavDrawerContent
import com.elvetec.easytype.Tab
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.ChatMessage
import com.elvetec.easytype.data.model.ChatRole
import com.elvetec.easytype.data.model.ChatToolCall
import com.elvetec.easytype.ui.components.ChatBubble
import com.elvetec.easytype.ui.components.ChatComposer
import com.elvetec.easytype.ui.components.ChatEmptyState
import com.elvetec.easytype.ui.components.ChatErrorRow
import com.elvetec.easytype.ui.components.ChatThinkingRow
import com.elvetec.easytype.ui.components.EasyTypeTopAppBar
import com.elvetec.easytype.ui.components.RescrollToBottomOnKeyboard
import com.elvetec.easytype.ui.components.SuggestionPill
import com.elvetec.easytype.ui.components.keyboardLiftPadding
import com.elvetec.easytype.ui.state.ChatStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import org.json.JSONObject
import kotlinx.coroutines.launch

/**
 * AI 对话页：左抽屉显示会话历史，主体是消息流。
 *
 * 会话历史只可选择和删除；工具调用为只读记忆检索。
 */
@Composable
fun ChatScreen(app: EasyTypeApp) {
    // remember has no keys, so the holder is built once when ChatScreen enters composition and is
    // kept across recompositions; a different app argument later does not replace it.
    val vm = remember { ChatStateHolder(app) }
    val scope = rememberCoroutineScope()
    val sessions by vm.sessions.collectAsState()
    val messages by vm.messages.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val error by vm.error.collectAsState()
    val currentId by vm.currentId.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // The Unit key makes load run once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // This flag is only passed to the drawer content as localLlmOn; nothing else on this page
    // reads it.
    val localLlmOn by app.settings.debugModeFlow.collectAsState()

    // 与主导航共用同一个侧边栏抽屉内容（MainNavDrawerContent），本页额外注入「最近会话」列表。
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.fillMaxWidth(0.86f),
                drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow
            ) {
                // Each navigation callback writes a tab name string into app.requestedTab and then
                // closes the drawer in a coroutine. Cloud mode means currentUserId is anything
                // other than "local". A session whose title is blank is listed as "新会话".
                MainNavDrawerContent(
                    currentTab = Tab.CHAT,
                    showAppTitle = true,
                    localLlmOn = localLlmOn,
                    remoteEmail = app.settings.remoteEmail,
                    isCloudMode = app.settings.currentUserId != "local",
                    onSelectTab = { tab ->
                        app.requestedTab.value = tab.name
                        scope.launch { ChatScreenCloseDrawer(drawerState) }
                    },
                    onOpenCloudSettings = {
                        app.requestedTab.value = "SETTINGS"
                        scope.launch { ChatScreenCloseDrawer(drawerState) }
                    },
                    onOpenRecord = {
                        app.requestedTab.value = "RECORD"
                        scope.launch { ChatScreenCloseDrawer(drawerState) }
                    },
                    sessionsTitle = "最近会话",
                    recentSessions = sessions.map { meta ->
                        meta.id to meta.title.ifBlank { "新会话" }
                    },
                    currentSessionId = currentId,
                    onSelectSession = { id ->
                        // Both steps run in one coroutine, so the drawer closes only after the
                        // session has opened.
                        scope.launch { ChatScreenOpenSessionAndClose(vm, id, drawerState) }
                    },
                    onDeleteSession = { id ->
                        scope.launch { ChatScreenDeleteSession(vm, id) }
                    }
                )
            }
        }
    ) {
        // The title is the current session's title, or "新会话" when no session matches currentId.
        // hasApiKey is a plain call made on each recomposition rather than a collected flow, so
        // the banner only changes when something else recomposes this screen.
        ChatContent(
            title = sessions.firstOrNull { it.id == currentId }?.title ?: "新会话",
            messages = messages,
            isLoading = isLoading,
            error = error,
            hasApiKey = vm.hasApiKey(),
            onMenu = { scope.launch { ChatScreenOpenDrawer(drawerState) } },
            onNew = { vm.newSession() },
            onSend = { vm.send(it) },
            onStop = { vm.stop() },
            onRegenerate = { vm.regenerate() }
        )
    }
}

/**
 * All user actions leave through the callbacks; the only local state is the composer text and the
 * list scroll state.
 */
@Composable
fun ChatContent(
    title: String,
    messages: List<ChatMessage>,
    isLoading: Boolean,
    error: String?,
    hasApiKey: Boolean,
    onMenu: () -> Unit,
    onNew: () -> Unit,
    onSend: (String) -> Unit,
    onStop: () -> Unit,
    onRegenerate: () -> Unit
) {
    // The draft is cleared only after a send whose trimmed text is non-empty.
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val clipboard = LocalClipboardManager.current

    // 找到最后一条 ASSISTANT 文字消息的索引，用于控制操作栏只显示在最后一条。
    val lastAssistantTextIndex = messages.indexOfLast {
        // This is -1 when no assistant message has text, so no bubble shows actions. Example: for
        // [USER, ASSISTANT "hi", USER, ASSISTANT ""] the result is 1.
        it.role == ChatRole.ASSISTANT && it.content.isNotBlank()
    }

    // 构建 toolCallId → TOOL ChatMessage 的映射，TOOL 消息不渲染成气泡。
    // remember 缓存，避免每次重组都重建映射。
    val toolResultMap = remember(messages) {
        // The !! cannot fail because the filter drops null ids. If two TOOL messages share an id,
        // associateBy keeps the later one.
        messages
            .filter { it.role == ChatRole.TOOL && it.toolCallId != null }
            .associateBy { it.toolCallId!! }
    }

    // messages.size 或 isLoading 变化时自动滚到底。
    val itemCount = messages.size
    // The target index equals messages.size, which is the position of the thinking row when it is
    // shown. The keys are the message count and the loading flag, so text growing inside an
    // existing message does not trigger a scroll; the keyboard case is handled by the call below.
    LaunchedEffect(itemCount, isLoading) {
        if (itemCount > 0) listState.animateScrollToItem(itemCount)
    }
    // 键盘弹出后把列表重新贴底。
    RescrollToBottomOnKeyboard(listState)

    // 键盘顶升由 keyboardLiftPadding 处理。
    Column(Modifier.fillMaxSize().keyboardLiftPadding()) {
        // The title is cut to one line with an ellipsis. The menu icon opens the drawer and the
        // add icon calls onNew.
        EasyTypeTopAppBar(
            title = {
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            },
            navigationIcon = {
                IconButton(onClick = onMenu) {
                    Icon(EasyTypeTheme.icons.menu, contentDescription = null)
                }
            },
            actions = {
                IconButton(onClick = onNew) {
                    Icon(EasyTypeTheme.icons.add, contentDescription = "新建会话")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer
            )
        )

        // 未配置 apiKey 时顶部提示条。
        if (!hasApiKey) {
            // The banner is only a notice; the composer below is still composed with enabled =
            // true.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(
                    text = "未配置 API Key，请先在设置中填写",
                    modifier = Modifier.padding(EasyTypeDimens.space12),
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }

        // 消息列表 / 空态
        if (messages.isEmpty()) {
            // Suggestion taps call onSend directly with the fixed value, so they skip the draft
            // field and its trimming.
            EmptyState(
                modifier = Modifier.weight(1f),
                onExample = onSend
            )
        } else {
            // The padding is space16 horizontally and space12 vertically, with space12 between
            // items.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(EasyTypeDimens.space16, EasyTypeDimens.space12),
                verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space12)
            ) {
                // Items are addressed by index with no stable key.
                items(messages.size) { index ->
                    val msg = messages[index]
                    when (msg.role) {
                        // User bubbles set their own surfaceContainerHighest background.
                        ChatRole.USER -> {
                            // 用户气泡用 surfaceContainerHighest 底色。
                            ChatBubble(
                                text = msg.content,
                                isUser = true,
                                userBubbleColor = MaterialTheme.colorScheme.surfaceContainerHighest
                            )
                        }

                        // An assistant message can carry text, tool calls, both or neither. Text
                        // produces a bubble with the cards in its slot below, calls alone produce
                        // bare cards, and neither produces nothing.
                        ChatRole.ASSISTANT -> {
                            // Only the last message is marked as streaming, and only while loading
                            // is true.
                            if (msg.content.isNotBlank()) {
                                ChatBubble(
                                    text = msg.content,
                                    isUser = false,
                                    streaming = isLoading && index == messages.lastIndex,
                                    // 操作栏只显示在最后一条有文字的 ASSISTANT 消息上，流式输出时不显示。
                                    showActions = index == lastAssistantTextIndex && !isLoading,
                                    onCopy = {
                                        clipboard.setText(AnnotatedString(msg.content))
                                    },
                                    onRegenerate = onRegenerate,
                                    slotBelow = {
                                        msg.toolCalls.forEach { tc ->
                                            ToolCallCard(
                                                toolCall = tc,
                                                toolResult = toolResultMap[tc.id]
                                            )
                                        }
                                    }
                                )
                            } else {
                                // An assistant turn that only asked for tools still shows its
                                // cards, which read "running" until a matching TOOL message
                                // arrives.
                                msg.toolCalls.forEach { tc ->
                                    ToolCallCard(
                                        toolCall = tc,
                                        toolResult = toolResultMap[tc.id]
                                    )
                                }
                            }
                        }

                        // TOOL 消息通过 toolResultMap 在 ToolCallCard 里展示，不单独渲染气泡。
                        else -> Unit
                    }
                }

                // 流式回复但最后一条助手消息还没出字：渲染 loading 指示器。
                if (isLoading && (messages.lastOrNull()?.role != ChatRole.ASSISTANT ||
                            messages.lastOrNull()?.content?.isBlank() == true)
                ) {
                    // The thinking row appears while loading when the last message is not an
                    // assistant message or has blank content. Example: if the last message is
                    // ASSISTANT "" with one tool call, the card is drawn and this row appears
                    // under it.
                    item {
                        ChatThinkingRow()
                    }
                }
            }
        }

        // The error string is passed through as is, including null.
        ChatErrorRow(error)

        // sending mirrors isLoading; the composer's onSend trims the draft and ignores input that
        // is only whitespace.
        ChatComposer(
            value = input,
            onValueChange = { input = it },
            enabled = true,
            sending = isLoading,
            onSend = {
                val text = input.trim()
                if (text.isNotEmpty()) { onSend(text); input = "" }
            },
            onStop = onStop,
            placeholder = "问问你的记忆…"
        )
    }
}

/**
 * 工具调用气泡：默认折叠，点击展开 content 原文。
 * 头部摘要用 toolResult.toolResultCount 渲染命中条数；展开体显示工具结果消息的 content。
 */
@Composable
private fun ToolCallCard(
    toolCall: ChatToolCall,
    toolResult: ChatMessage?
) {
    // The expanded state is local to each card and starts collapsed.
    var expanded by remember { mutableStateOf(false) }
    // toolCall.arguments 是 JSON 字符串，解析一次供头部摘要使用。
    val argsSummary = remember(toolCall.arguments) {
        // The summary is recomputed only when the arguments string changes.
        describeRecallArgs(toolCall.arguments)
    }
    // A card counts as running while no TOOL message with its id exists; until then the count
    // defaults to 0.
    val isRunning = toolResult == null
    val resultCount = toolResult?.toolResultCount ?: 0

    // Example: a count of 3 with arguments {"keywords":"报销","recent_days":14} gives "命中 3 条 · 关键词
    // /报销/ · 最近 14 天"; arguments that yield no summary leave just "命中 3 条".
    val headerText = when {
        isRunning -> "检索记忆中…"
        argsSummary.isBlank() -> "命中 $resultCount 条"
        else -> "命中 $resultCount 条 · $argsSummary"
    }

    // The clickable modifier is disabled while the card is running, so it cannot be expanded
    // before a result exists.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = EasyTypeShapeTokens.control,
        color = Color.Transparent
    ) {
        // 运行中仅头部状态行；完成后可点击展开结果详情。
        Column(
            modifier = Modifier
                .clickable(enabled = !isRunning) { expanded = !expanded }
                .padding(top = EasyTypeDimens.space8, bottom = EasyTypeDimens.space16)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = EasyTypeTheme.icons.search,
                    contentDescription = null,
                    modifier = Modifier.size(EasyTypeDimens.iconTiny),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(EasyTypeDimens.space8))
                Text(
                    text = headerText,
                    style = EasyTypeTheme.type.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Both conditions are required, so the body stays hidden until there is a result even
            // if expanded is true.
            AnimatedVisibility(
                visible = expanded && toolResult != null
            ) {
                Column {
                    Spacer(Modifier.height(EasyTypeDimens.space8))
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.outlineVariant
                    )
                    Spacer(Modifier.height(EasyTypeDimens.space8))
                    // The result text is selectable so it can be copied. It falls back to an empty
                    // string when there is no result.
                    SelectionContainer {
                        Text(
                            text = toolResult?.content ?: "",
                            style = EasyTypeTheme.type.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/**
 * 把检索工具的 arguments JSON 压成可读药丸（关键词 + 时间范围 + 最近 N）。
 * 例：关键词 /报销/ · 最近 14 天
 */
private fun describeRecallArgs(argsJson: String): String {
    // Unparseable JSON returns "", which makes the header show only the hit count.
    val obj = try {
        JSONObject(argsJson)
    } catch (_: Exception) {
        return ""
    }
    val parts = mutableListOf<String>()
    // optString yields "" for a missing key, so an absent or blank keywords value adds nothing.
    obj.optString("keywords").takeIf { it.isNotBlank() }?.let {
        parts.add("关键词 /$it/")
    }
    // The presence of either key adds a range part, and a missing or blank side is shown as "…".
    // Example: {"end_date":"X"} gives "区间 … ~ X", and {"start_date":""} gives "区间 … ~ …".
    if (obj.has("start_date") || obj.has("end_date")) {
        val s = obj.optString("start_date").takeIf { it.isNotBlank() } ?: "…"
        val e = obj.optString("end_date").takeIf { it.isNotBlank() } ?: "…"
        parts.add("区间 $s ~ $e")
    }
    // optInt falls back to 0 for a missing or non-numeric value, and values of zero or below are
    // left out.
    obj.optInt("recent_days", 0).takeIf { it > 0 }?.let {
        parts.add("最近 $it 天")
    }
    // recent_count follows the same rule, so both recency parts can appear together.
    obj.optInt("recent_count", 0).takeIf { it > 0 }?.let {
        parts.add("最近 $it 条")
    }
    // The parts keep a fixed order (keywords, range, days, count) and are joined with " · "; with
    // no parts the result is "".
    return parts.joinToString(" · ")
}

@Composable
private fun EmptyState(
    modifier: Modifier = Modifier,
    onExample: (String) -> Unit
) {
    // Each triple is (icon, pill label, text sent on tap); here the label and the sent text are
    // the same string.
    val suggestions = listOf(
        Triple(EasyTypeTheme.icons.autoAwesome, "总结我这周关注了什么", "总结我这周关注了什么"),
        Triple(EasyTypeTheme.icons.search, "我最近有没有提到「报销」", "我最近有没有提到「报销」"),
        Triple(EasyTypeTheme.icons.history, "上个月我记了哪些待办", "上个月我记了哪些待办")
    )
    // The subtitle tells the user that retrieval is read-only over their past transcriptions,
    // matching the tool-call cards shown in the list.
    ChatEmptyState(
        icon = EasyTypeTheme.icons.autoAwesome,
        title = "与我的记忆对话",
        modifier = modifier,
        subtitle = "只读检索你的历史转写",
        // 建议胶囊自带 widthIn 限宽。
        content = {
            Column(
                modifier = Modifier.widthIn(max = EasyTypeDimens.menuMaxWidth),
                verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
                horizontalAlignment = Alignment.Start
            ) {
                // A tap sends the value at once instead of filling the composer.
                suggestions.forEach { (icon, label, value) ->
                    SuggestionPill(
                        icon = icon,
                        text = label,
                        onClick = { onExample(value) }
                    )
                }
            }
        }
    )
}
