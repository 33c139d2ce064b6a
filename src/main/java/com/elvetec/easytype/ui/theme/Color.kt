package com.elvetec.easytype.ui.theme

import androidx.compose.ui.graphics.Color

// 基线调色板
val purple80 = Color(0xFFD0BCFF)
/**
 * Values are 0xAARRGGBB, and a leading FF means fully opaque.
 */
val purpleGrey80 = Color(0xFFCCC2DC)
val pink80 = Color(0xFFEFB8C8)
val purple40 = Color(0xFF6650a4)
val purpleGrey40 = Color(0xFF625b71)
val pink40 = Color(0xFF7D5260)

/* ═══════════════ 核心中性色 ═══════════════ */
val neutralWhite = Color(0xFFFFFFFF)
val surfaceLight = Color(0xFFFFFBFE)
val surfaceDark = Color(0xFF1C1B1F)
/**
 * This has the same value as surfaceDark but is a separate literal, so changing one does not
 * change the other.
 */
val onSurfaceLight = Color(0xFF1C1B1F)
val onSurfaceDark = Color(0xFFE6E1E5)

/* ═══════════════ 状态语义色 ═══════════════ */
val statusRed = Color(0xFFE53935)
val statusAmber = Color(0xFFFFA000)
val statusGreen = Color(0xFF43A047)
val statusBlue = Color(0xFF1976D2)
val statusOrange = Color(0xFFFF9800)

/* ═══════════════ 状态配套色（错误/警告/待机）═══════════════
   浅/深主题分常量。 */
/** 错误态强调色 */
val statusErrorRed = Color(0xFFD32F2F)
/** 错误红容器 + 其上文字 */
val statusErrorContainerL = Color(0xFFFFDAD6)
val onStatusErrorContainerL = Color(0xFF410002)
val statusErrorContainerD = Color(0xFF5C1A1A)
/**
 * This has the same value as statusErrorContainerL, written out again, so the two must be edited
 * together to stay equal.
 */
val onStatusErrorContainerD = Color(0xFFFFDAD6)
/** 警告褐/褐暗 */
val statusCautionBrick = Color(0xFFA4453A)
val statusCautionBrickDark = Color(0xFFD9897F)
/** 中性灰（待机/未启动/禁用） */
val statusGrey = Color(0xFF8E8E93)

/* ═══════════════ 连通性指示器 ═══════════════ */
/** 连接正常的绿色（探测成功） */
val statusOnlineGreen = Color(0xFF30D158)
/** 连接失败的红色（探测失败） */
val statusOfflineRed = Color(0xFFFF453A)

/* ═══════════════ 品牌粉 ═══════════════ */
val brandPink = Color(0xFFFF2D55)
val onBrandPink = Color(0xFFFFFFFF)
val brandPinkContainer = Color(0xFFFFD6DE)
val onBrandPinkContainer = Color(0xFF3F0014)
val brandPinkDark = Color(0xFFFF6B8A)          // 暗色主强调：浅粉
val onBrandPinkDark = Color(0xFF5E0E22)        // 浅粉胶囊上的文字（深色）
val brandPinkContainerDark = Color(0xFFB1163E)
/**
 * This reuses the light brandPinkContainer value as a separate literal.
 */
val onBrandPinkContainerDark = Color(0xFFFFD6DE)
/**
 * 0x26 is 38 of 255, about 15%, and 0x59 below is 89 of 255, about 35%.
 */
val brandPinkDim = Color(0x26FF2D55)            // alpha 15%
val brandPinkGlow = Color(0x59FF2D55)           // alpha 35%
val recordPinkHi = Color(0xFFFF5C8A)
val recordPinkLo = Color(0xFFC2184B)

/* ═══════════════ 浅色中性色板 ═══════════════ */
// 核心中性色
val neutralBgL = Color(0xFFFAFAF8)
val neutralSurfaceVariantL = Color(0xFFEDECE8)
val onNeutralSurfaceL = Color(0xFF1B1B1D)
val onNeutralSurfaceVariantL = Color(0xFF47474A)
val neutralOutlineL = Color(0xFF7A7873)
val neutralOutlineVariantL = Color(0xFFC9C7C1)
// 容器层级
val neutralContainerLowestL = Color(0xFFFFFFFF)
val neutralContainerLowL = Color(0xFFF7F6F3)
val neutralContainerL = Color(0xFFF2F1ED)
val neutralContainerHighL = Color(0xFFECEBE7)
val neutralContainerHighestL = Color(0xFFE6E4DF)
val neutralSurfaceBrightL = Color(0xFFFFFFFF)
val neutralSurfaceDimL = Color(0xFFDFDDD8)
// 反转 / inverse
val neutralInverseSurfaceL = Color(0xFF303032)
val neutralInverseOnSurfaceL = Color(0xFFF2F2F4)

/* ═══════════════ 深色中性色板 ═══════════════ */
// 核心中性色
val neutralBgD = Color(0xFF1E1D1B)
val neutralSurfaceVariantD = Color(0xFF4A4844)
val onNeutralSurfaceD = Color(0xFFE5E5E8)
val onNeutralSurfaceVariantD = Color(0xFF9C9A94)
val neutralOutlineD = Color(0xFF919094)
val neutralOutlineVariantD = Color(0xFF4A4844)
// 容器层级
val neutralContainerLowestD = Color(0xFF181715)
val neutralContainerLowD = Color(0xFF242321)
val neutralContainerD = Color(0xFF292826)
val neutralContainerHighD = Color(0xFF34322F)
val neutralContainerHighestD = Color(0xFF3E3C39)
val neutralSurfaceBrightD = Color(0xFF403E3A)
/**
 * This equals neutralBgD, so the dim surface does not stand out from the background.
 */
val neutralSurfaceDimD = Color(0xFF1E1D1B)
// 反转 / inverse
val neutralInverseSurfaceD = Color(0xFFE5E5E8)
val neutralInverseOnSurfaceD = Color(0xFF303032)
