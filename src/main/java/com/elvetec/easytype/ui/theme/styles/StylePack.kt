package com.elvetec.easytype.ui.theme.styles

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import com.elvetec.easytype.ui.theme.DarkEasyTypeColors
import com.elvetec.easytype.ui.theme.DefaultEasyTypeType
import com.elvetec.easytype.ui.theme.EasyTypeColors
import com.elvetec.easytype.ui.theme.EasyTypeIcons
import com.elvetec.easytype.ui.theme.EasyTypeType
import com.elvetec.easytype.ui.theme.LightEasyTypeColors
import com.elvetec.easytype.ui.theme.OutlinedEasyTypeIcons
import com.elvetec.easytype.ui.theme.darkColorScheme
import com.elvetec.easytype.ui.theme.easyTypeShapes
import com.elvetec.easytype.ui.theme.lightColorScheme

/**
 * One selectable look of the app: the Material schemes, the EasyType palettes, type, icons and
 * shapes that [com.elvetec.easytype.ui.theme.EasyTypeTheme] provides. [id] is what settings.styleId
 * stores.
 */
data class StylePack(
    val id: String,
    val name: String,
    val m3Light: ColorScheme,
    val m3Dark: ColorScheme,
    val easyLight: EasyTypeColors,
    val easyDark: EasyTypeColors,
    val type: EasyTypeType,
    val icons: EasyTypeIcons,
    val shapes: Shapes,
    val typography: Typography,
)

/** The styles the app offers; an unknown id falls back to [default]. */
object StyleRegistry {
    val default = StylePack(
        id = "default",
        name = "默认",
        m3Light = lightColorScheme,
        m3Dark = darkColorScheme,
        easyLight = LightEasyTypeColors,
        easyDark = DarkEasyTypeColors,
        type = DefaultEasyTypeType,
        icons = OutlinedEasyTypeIcons,
        shapes = easyTypeShapes,
        typography = com.elvetec.easytype.ui.theme.Typography,
    )

    val all: List<StylePack> = listOf(default)

    fun byId(id: String): StylePack = all.firstOrNull { it.id == id } ?: default
}
