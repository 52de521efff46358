/*
 * Sets the window's system bars and requested orientation from two flags, with full screen taking
 * precedence over landscape. It returns at once when there is no activity or window, and otherwise
 * runs exactly one branch per call.
 */
package com.example.romaniatvonline

import android.app.Activity
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal suspend fun applySystemBars(
    activity: Activity?,
    view: View,
    isLandscape: Boolean,
    isFullScreen: MutableState<Boolean>
) {
    if (activity == null) return
    activity.window?.let { window ->
        val insetsController = WindowCompat.getInsetsController(window, view)
        // Branch order matters: full screen wins even when isLandscape is false, so a portrait
        // device in full screen gets every system bar hidden and is forced to landscape.
        when {
            isFullScreen.value -> {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                activity.requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
            }

            // Landscape without full screen hides only the navigation bar, keeps the status bar
            // visible and releases any forced orientation.
            isLandscape -> {
                insetsController.hide(WindowInsetsCompat.Type.navigationBars())
                insetsController.show(WindowInsetsCompat.Type.statusBars())
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                activity.requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
            }

            else -> {
                insetsController.show(WindowInsetsCompat.Type.systemBars())
                activity.requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
}
