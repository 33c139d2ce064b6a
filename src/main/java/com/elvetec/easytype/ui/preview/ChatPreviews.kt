/*
 * Builds one fixed mock conversation and renders it through ChatContent in three Compose previews:
 * a full idle chat, an empty new session, and a chat still waiting for a reply. sampleChat returns
 * a new list on each call, so each preview can trim or extend its copy on its own. Each assistant
 * tool call is followed by a TOOL message with the same toolCallId, for example "c1" to "c1". Each
 * hitCount equals the count written in that message's text (42, 5 and 0). All callbacks are no-op
 * lambdas, so the previews only show layout and nothing reacts to input.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.data.model.ChatMessage
import com.elvetec.easytype.data.model.ChatRole
import com.elvetec.easytype.data.model.ChatToolCall
import com.elvetec.easytype.ui.ChatContent

// Compose Preview：用 ChatContent 喂 mock 数据，查看不同状态。

private fun sampleChat(): List<ChatMessage> = listOf(
    ChatMessage(role = ChatRole.USER,
        content = "总结一下我这周（6/8–6/14）关注了什么？"),
    ChatMessage(role = ChatRole.ASSISTANT, content = "", toolCalls = listOf(
        ChatToolCall("c1", "recall_recordings", """{"recent_days":7,"detail":"count"}"""))),
    ChatMessage(role = ChatRole.TOOL, toolCallId = "c1", hitCount = 42,
        content = "命中 42 条记录（最近 7 天，detail=count）。\n按天分布：\n  06-14：12 条\n  06-13：18 条\n  06-12：7 条\n  06-10：5 条"),
    ChatMessage(role = ChatRole.ASSISTANT, content =
        "## 本周关注点（6/8 – 6/14）\n\n" +
        "你这周主要集中在 **三条线** 上：\n\n" +
        "- **EasyType 功能** —— 记忆对话、确认浮层开关、崩溃日志方案\n" +
        "- **泰国出行** —— 三星 Z Fold 7 自带口译（中⇄泰）、签证、住宿\n" +
        "- **跨端对齐** —— macOS / Android 状态机与悬浮球\n\n" +
        "| 主题 | 次数 | 代表日期 |\n|---|---|---|\n" +
        "| 功能开发 | 28 | 6/14 |\n| 设计交互 | 9 | 6/13 |\n| 出行准备 | 5 | 6/13 |\n\n" +
        "需要我展开某条线再细查吗？"),
    ChatMessage(role = ChatRole.USER, content = "展开「泰国出行」，我都说过哪些待办？"),
    ChatMessage(role = ChatRole.ASSISTANT, content = "", toolCalls = listOf(
        ChatToolCall("c2", "recall_recordings",
            """{"query":"泰国 出行 签证 住宿 口译","recent_days":7}"""))),
    ChatMessage(role = ChatRole.TOOL, toolCallId = "c2", hitCount = 5,
        content = "命中 5 条：\n" +
                "• 06-13 09:12「落地签材料：照片、回程机票、酒店订单」\n" +
                "• 06-13 09:15「Z Fold 7 自带翻译，离线包要提前下中泰」\n" +
                "• 06-12 21:40「曼谷四晚，考虑 Sukhumvit 附近」\n" +
                "• 06-12 21:42「换 5000 泰铢现金 + 开通境外支付」\n" +
                "• 06-10 18:03「问下同事有没有当地电话卡推荐」"),
    ChatMessage(role = ChatRole.ASSISTANT, content =
        "泰国出行你提到过的待办，我归并去重后是这些：\n\n" +
        "1. **签证**：备好落地签材料——证件照、回程机票、酒店订单\n" +
        "2. **翻译**：Z Fold 7 自带中⇄泰口译，**提前下好离线语言包**（落地没网也能用）\n" +
        "3. **住宿**：曼谷四晚，倾向 Sukhumvit 一带\n" +
        "4. **钱**：换约 5000 泰铢现金 + 开通一张境外可用的支付方式\n" +
        "5. **通讯**：问同事要当地电话卡 / eSIM 推荐\n\n" +
        "> 其中只有「离线翻译包」和「境外支付」是**出发前必须**完成的，其余到当地也能补。\n\n" +
        "要我把这 5 条整理成一个出发前 checklist 吗？"),
    ChatMessage(role = ChatRole.USER, content = "要，给我一个能直接复制的 checklist。"),
    ChatMessage(role = ChatRole.ASSISTANT, content =
        "好，这是出发前 checklist（Markdown，可直接复制）：\n\n" +
        "```markdown\n" +
        "## 泰国出发前 Checklist\n" +
        "- [ ] 落地签材料：证件照 ×2 / 回程机票 / 酒店订单打印\n" +
        "- [ ] Z Fold 7 下载离线翻译包（中文、泰文）\n" +
        "- [ ] 开通境外支付（绑卡 + 限额确认）\n" +
        "- [ ] 换 5000 THB 现金\n" +
        "- [ ] 办 eSIM 或当地电话卡\n" +
        "- [ ] 订 Sukhumvit 附近酒店 ×4 晚\n" +
        "```\n\n" +
        "两条**硬性**先做：离线翻译包、境外支付——其余落地可补。"),
    ChatMessage(role = ChatRole.USER, content = "再帮我看下，关于「报销」我最近有没有提过？"),
    ChatMessage(role = ChatRole.ASSISTANT, content = "", toolCalls = listOf(
        ChatToolCall("c3", "recall_recordings",
            """{"query":"报销 发票 差旅","recent_days":30}"""))),
    ChatMessage(role = ChatRole.TOOL, toolCallId = "c3", hitCount = 0,
        content = "命中 0 条（最近 30 天，关键词：报销 / 发票 / 差旅）。"),
    ChatMessage(role = ChatRole.ASSISTANT, content =
        "最近 30 天里**没有**关于报销的记录。如果这次泰国是因公出行，要不要我现在帮你建一条「保留所有发票 / 回来报差旅」的备忘？")
)

/** 1) 有完整对话：带多条工具调用 + Markdown + 表格 + code block。 */
@Preview(name = "1 · 有对话（含工具调用+Markdown）", showBackground = true, heightDp = 940)
@Composable
fun ChatConversationPreview() {
    // Passes every sample message with sending false and no streaming text, so the list is shown
    // as finished. It covers Markdown headings, bold text, a table, a blockquote, a fenced code
    // block and a zero-hit tool result in one screen.
    ChatContent(
        title = "本周关注点",
        messages = sampleChat(),
        sending = false, streamingContent = null, keepScreenOn = true,
        onStop = {}, onPickHistory = {}, onSend = {}, onOpenSettings = {}, onExpand = {}
    )
}

/** 2) 空态（新会话）：没有消息。 */
@Preview(name = "2 · 空态（新会话）", showBackground = true, heightDp = 940)
@Composable
fun ChatEmptyPreview() {
    // An empty message list with a different title shows the new-session state, with the same
    // flags and callbacks as the full preview.
    ChatContent(
        title = "新会话",
        messages = emptyList(),
        sending = false, streamingContent = null, keepScreenOn = true,
        onStop = {}, onPickHistory = {}, onSend = {}, onOpenSettings = {}, onExpand = {}
    )
}

/** 3) 发送中：前 9 条对话后接一条新的用户消息，等待回复。 */
@Preview(name = "3 · 多轮工具调用中", showBackground = true, heightDp = 940)
@Composable
fun ChatLoadingPreview() {
    // take(9) keeps indices 0 through 8, which end with the user asking for a checklist. The new
    // user message is added after that, so the list ends on user turns with no assistant reply.
    // That gap is what the sending state below stands for.
    val upTo = sampleChat().take(9) + ChatMessage(
        role = ChatRole.USER,
        content = "顺便把上面三条线按紧急程度排个序。"
    )
    // sending is true while streamingContent is null, which shows a request in flight before any
    // partial reply text has arrived.
    ChatContent(
        title = "本周关注点",
        messages = upTo,
        sending = true, streamingContent = null, keepScreenOn = true,
        onStop = {}, onPickHistory = {}, onSend = {}, onOpenSettings = {}, onExpand = {}
    )
}
