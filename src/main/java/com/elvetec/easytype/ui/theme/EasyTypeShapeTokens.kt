/*
 * Component shape tokens; card and control share easyTypeShapes.medium, so changing it changes
 * both.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object EasyTypeShapeTokens {
    val card: CornerBasedShape = easyTypeShapes.medium

    val control: CornerBasedShape = easyTypeShapes.medium

    val actionButton = RoundedCornerShape(12.dp)

    /**
     * 50 percent corners give fully rounded ends.
     */
    val pill = RoundedCornerShape(50)
}
