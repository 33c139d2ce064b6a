/*
 * Defines one Material corner-radius scale, from 4 dp up to 28 dp, exposed through a read-only
 * getter.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

// Rounded corner scale for every Material shape size.
private val EasyTypeShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

/**
 * Each read returns the same private Shapes instance.
 */
val easyTypeShapes: Shapes get() = EasyTypeShapes
