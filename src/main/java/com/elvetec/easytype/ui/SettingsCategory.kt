/*
 * Lists the settings sections as enum constants, each pairing a string id with a display label, a
 * subtitle and a Material outlined icon; the twelve constants keep declaration order, which is the
 * order values() and entries return.
 */
package com.elvetec.easytype.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.ScreenShare
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each id is distinct, so it can pick out one constant, but icons repeat, so an icon alone cannot.
 */
internal enum class SettingsCategory(val id: String, val label: String, val subtitle: String, val icon: ImageVector) {
    GENERAL("general", "通用", "悬浮球、录音与调试", Icons.Outlined.Tune),
    /**
     * Shares the Tune icon with GENERAL.
     */
    APPEARANCE("appearance", "界面风格", "主题风格与统计", Icons.Outlined.Tune),
    MODELS("models", "模型服务", "供应商、密钥与模型能力", Icons.Outlined.Cloud),
    ASR("asr", "语音识别", "ASR 模型、切片时长与提示词", Icons.Outlined.Mic),
    POLISH("polish", "润色", "润色模型与增强后处理", Icons.Outlined.AutoAwesome),
    SCREEN("screen", "屏幕识别", "屏幕 OCR 与提示词", Icons.Outlined.ScreenShare),
    GLOSSARY("glossary", "术语表", "管理常用术语，提升识别准确率", Icons.Outlined.Book),
    CHAT("chat", "记忆对话", "实验：与历史录音对话（DeepSeek）", Icons.Outlined.Forum),
    /**
     * Reuses the Cloud icon of MODELS.
     */
    SYNC("sync", "同步与备份", "云端同步、导出导入与危险操作", Icons.Outlined.Cloud),
    PERMISSIONS("permissions", "权限", "麦克风、悬浮窗与无障碍", Icons.Outlined.Lock),
    ABOUT("about", "关于", "版本、更新与退出", Icons.Outlined.Info),
    /**
     * Reuses the Info icon of ABOUT.
     */
    SHORTCUT_TEST("shortcut_test", "快捷键测试", "探测实体键能否被截到", Icons.Outlined.Info)
}
