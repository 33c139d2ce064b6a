/*
 * Renders the range-copy sheet in two Compose previews, feeding RangeCopySheetContent either a
 * ten-record demo list or only its first two records. Each preview passes a no-op two-argument
 * callback, so selections in the sheet do nothing. All demo timestamps come from fakeRecord,
 * spaced by minute offsets from one shared base.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.ui.RangeCopySheetContent

@Preview(name = "区间复制 · 条数足够滑块", showBackground = true, backgroundColor = 0xFFF5F5F7)
@Composable
fun HistoryRangeCopyFullPreview() {
    Surface {
        RangeCopySheetContent(records = sampleRecords) { _, _ -> }
    }
}

@Preview(name = "区间复制 · 仅 2 条降级按钮", showBackground = true, backgroundColor = 0xFFF5F5F7)
@Composable
fun HistoryRangeCopyFewPreview() {
    Surface {
        RangeCopySheetContent(records = sampleRecords.take(2)) { _, _ -> }
    }
}

// —— 演示数据工厂 ——

private val sampleRecords: List<Recording> = listOf(
    fakeRecord(0, "今天把多风格设计系统的明暗模式都过了一遍。"),
    fakeRecord(3, "[Segment 1] 极简黑白风格里残留的紫色已经修干净。"),
    fakeRecord(7, "免安装出图的脚本跑通了，可以直接 gallery 审阅。"),
    fakeRecord(40, "下午和团队对齐了区间复制为 Markdown 的需求。"),
    fakeRecord(95, "把 RangeSlider 的刻度改成按条数等距，不按真实时间。"),
    fakeRecord(820, "第二天早上继续接业务逻辑，组装 Markdown 模板。"),
    fakeRecord(1440, "剥离 Segment 标签的正则加了大小写和空格容错。"),
    fakeRecord(3000, "复制完成弹「已复制 N 条记录」的 Toast 反馈。"),
    fakeRecord(7200, "录音文件夹按钮旁边的复制按钮接线完成。"),
    fakeRecord(9360, "发了 1.2.0，多风格设计系统和免安装出图都收尾了。"),
)

/**
 * Being const, this value is inlined, so sampleRecords can use it even though it is declared
 * above.
 */
private const val BASE_MILLIS = 1_780_010_753_000L

/**
 * Builds a completed recording whose createdAt is the base plus offsetMinutes converted to
 * milliseconds. For example, 1440 gives base + 86_400_000, one day later, and cleanedText and
 * rawText hold the same string.
 */
private fun fakeRecord(offsetMinutes: Long, text: String): Recording =
    Recording(
        createdAt = BASE_MILLIS + offsetMinutes * 60_000,
        status = RecordingStatus.COMPLETED,
        cleanedText = text,
        rawText = text,
    )
