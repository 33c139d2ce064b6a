/*
 * Holds ready-made composable lambdas for a menu icon, a settings caption and a new-record
 * button's icon-plus-label row, all styled from EasyTypeTheme, so callers can pass them as content
 * slots.
 */
package com.elvetec.easytype

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Suppress("unused")
object ComposableSingletons {
  internal val menuIcon: @Composable () -> Unit = {
      Icon(EasyTypeTheme.icons.menu, contentDescription = "菜单")
  }

  internal val settingsLabel: @Composable () -> Unit = {
      Text("设置", style = EasyTypeTheme.type.caption)
  }

  /**
   * The RowScope receiver limits this to Row-based slots such as a button's content; the icon has
   * no content description, leaving the text as its accessible label.
   */
  internal val newRecordButtonContent: @Composable RowScope.() -> Unit = {
      Icon(EasyTypeTheme.icons.add, contentDescription = null, modifier = Modifier.size(EasyTypeDimens.icon))
      Spacer(Modifier.width(EasyTypeDimens.space6))
      Text("新建记录", style = EasyTypeTheme.type.buttonSmall)
  }
}
