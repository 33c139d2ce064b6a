/*
 * Shared animation tokens: millisecond durations, cubic-bezier easings and three spec builders
 * (one tween and two springs), generic in T so any animated value type can use them.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Motion tokens: durations, easing curves and animation specs.
 */
object EasyTypeMotion {
    const val durationShort = 200
    const val durationMedium = 350
    const val durationLong = 500

    val easingStandard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val easingEmphasized: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    val easingDecelerate: Easing = CubicBezierEasing(0f, 0f, 0f, 1f)

    fun <T> standardTween(durationMillis: Int = durationMedium): FiniteAnimationSpec<T> =
        tween(durationMillis = durationMillis, easing = easingStandard)

    /**
     * Damping 0.85 is below 1, so the spring overshoots slightly before settling.
     */
    fun <T> spatial(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.85f, stiffness = 400f)

    /**
     * Damping 1 is critical, so it settles fast with no overshoot.
     */
    fun <T> effects(): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = 1500f)
}
