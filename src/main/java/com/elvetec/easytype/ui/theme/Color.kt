package com.elvetec.easytype.ui.theme

import androidx.compose.ui.graphics.Color

// 基线调色板
val Purple80 = Color(0xFFD0BCFF)
/**
 * Values are 0xAARRGGBB, and a leading FF means fully opaque.
 */
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)
val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

/* ═══════════════ 核心中性色 ═══════════════ */
val NeutralWhite = Color(0xFFFFFFFF)
val SurfaceLight = Color(0xFFFFFBFE)
val SurfaceDark = Color(0xFF1C1B1F)
/**
 * This has the same value as SurfaceDark but is a separate literal, so changing one does not
 * change the other.
 */
val OnSurfaceLight = Color(0xFF1C1B1F)
val OnSurfaceDark = Color(0xFFE6E1E5)

/* ═══════════════ 状态语义色 ═══════════════ */
val StatusRed = Color(0xFFE53935)
val StatusAmber = Color(0xFFFFA000)
val StatusGreen = Color(0xFF43A047)
val StatusBlue = Color(0xFF1976D2)
val StatusOrange = Color(0xFFFF9800)

/* ═══════════════ 状态配套色（错误/警告/待机）═══════════════
   浅/深主题分常量。 */
/** 错误态强调色 */
val StatusErrorRed = Color(0xFFD32F2F)
/** 错误红容器 + 其上文字 */
val StatusErrorContainerL = Color(0xFFFFDAD6)
val OnStatusErrorContainerL = Color(0xFF410002)
val StatusErrorContainerD = Color(0xFF5C1A1A)
/**
 * This has the same value as StatusErrorContainerL, written out again, so the two must be edited
 * together to stay equal.
 */
val OnStatusErrorContainerD = Color(0xFFFFDAD6)
/** 警告褐/褐暗 */
val StatusCautionBrick = Color(0xFFA4453A)
val StatusCautionBrickDark = Color(0xFFD9897F)
/** 中性灰（待机/未启动/禁用） */
val StatusGrey = Color(0xFF8E8E93)

/* ═══════════════ 连通性指示器 ═══════════════ */
/** 连接正常的绿色（探测成功） */
val StatusOnlineGreen = Color(0xFF30D158)
/** 连接失败的红色（探测失败） */
val StatusOfflineRed = Color(0xFFFF453A)

/* ═══════════════ 品牌粉 ═══════════════ */
val BrandPink = Color(0xFFFF2D55)
val OnBrandPink = Color(0xFFFFFFFF)
val BrandPinkContainer = Color(0xFFFFD6DE)
val OnBrandPinkContainer = Color(0xFF3F0014)
val BrandPinkDark = Color(0xFFFF6B8A)          // 暗色主强调：浅粉
val OnBrandPinkDark = Color(0xFF5E0E22)        // 浅粉胶囊上的文字（深色）
val BrandPinkContainerDark = Color(0xFFB1163E)
/**
 * This reuses the light BrandPinkContainer value as a separate literal.
 */
val OnBrandPinkContainerDark = Color(0xFFFFD6DE)
/**
 * 0x26 is 38 of 255, about 15%, and 0x59 below is 89 of 255, about 35%.
 */
val BrandPinkDim = Color(0x26FF2D55)            // alpha 15%
val BrandPinkGlow = Color(0x59FF2D55)           // alpha 35%
val RecordPinkHi = Color(0xFFFF5C8A)
val RecordPinkLo = Color(0xFFC2184B)

/* ═══════════════ 浅色中性色板 ═══════════════ */
// 核心中性色
val NeutralBgL = Color(0xFFFAFAF8)
val NeutralSurfaceVariantL = Color(0xFFEDECE8)
val OnNeutralSurfaceL = Color(0xFF1B1B1D)
val OnNeutralSurfaceVariantL = Color(0xFF47474A)
val NeutralOutlineL = Color(0xFF7A7873)
val NeutralOutlineVariantL = Color(0xFFC9C7C1)
// 容器层级
val NeutralContainerLowestL = Color(0xFFFFFFFF)
val NeutralContainerLowL = Color(0xFFF7F6F3)
val NeutralContainerL = Color(0xFFF2F1ED)
val NeutralContainerHighL = Color(0xFFECEBE7)
val NeutralContainerHighestL = Color(0xFFE6E4DF)
val NeutralSurfaceBrightL = Color(0xFFFFFFFF)
val NeutralSurfaceDimL = Color(0xFFDFDDD8)
// 反转 / inverse
val NeutralInverseSurfaceL = Color(0xFF303032)
val NeutralInverseOnSurfaceL = Color(0xFFF2F2F4)

/* ═══════════════ 深色中性色板 ═══════════════ */
// 核心中性色
val NeutralBgD = Color(0xFF1E1D1B)
val NeutralSurfaceVariantD = Color(0xFF4A4844)
val OnNeutralSurfaceD = Color(0xFFE5E5E8)
val OnNeutralSurfaceVariantD = Color(0xFF9C9A94)
val NeutralOutlineD = Color(0xFF919094)
val NeutralOutlineVariantD = Color(0xFF4A4844)
// 容器层级
val NeutralContainerLowestD = Color(0xFF181715)
val NeutralContainerLowD = Color(0xFF242321)
val NeutralContainerD = Color(0xFF292826)
val NeutralContainerHighD = Color(0xFF34322F)
val NeutralContainerHighestD = Color(0xFF3E3C39)
val NeutralSurfaceBrightD = Color(0xFF403E3A)
/**
 * This equals NeutralBgD, so the dim surface does not stand out from the background.
 */
val NeutralSurfaceDimD = Color(0xFF1E1D1B)
// 反转 / inverse
val NeutralInverseSurfaceD = Color(0xFFE5E5E8)
val NeutralInverseOnSurfaceD = Color(0xFF303032)
