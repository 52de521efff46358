/*
 * Clears the keep-screen-on flag when a Compose disposable effect ends; a null window is skipped.
 */
package com.example.romaniatvonline

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClearWindowFlagsOnDispose(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
