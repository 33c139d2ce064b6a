package com.elvetec.easytype.platform

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

/** Short vibrations for session actions and UI taps. */
object Haptics {

    enum class Kind { TICK, CONFIRM }

    /** Plays [kind] on the device vibrator; a device without one, or a refusal, is ignored. */
    @Suppress("DEPRECATION")
    fun play(context: Context, kind: Kind) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return
            if (!vibrator.hasVibrator()) return
            val effect = when (kind) {
                Kind.TICK -> VibrationEffect.EFFECT_TICK
                Kind.CONFIRM -> VibrationEffect.EFFECT_CLICK
            }
            vibrator.vibrate(VibrationEffect.createPredefined(effect))
        } catch (_: Exception) {
        }
    }

    /** A light tick through the view's own haptic feedback (follows the system touch setting). */
    fun uiTick(view: View) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
