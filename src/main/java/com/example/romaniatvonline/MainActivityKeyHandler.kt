/*
 * Maps key-down events to channel changes and to leaving full screen, acting only while
 * isFullScreen is true. It returns whether the event was consumed, so any key-up, any other key,
 * or any key outside full screen returns false and is left to other handlers.
 */
package com.example.romaniatvonline

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MainActivityKeyHandler(
    private val viewModel: TvViewModel,
    private val isFullScreen: MutableState<Boolean>,
    private val showControlsTrigger: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        var handled = false
        when (event.key) {
            Key.DirectionDown -> {
                if (isFullScreen.value) {
                    viewModel.previousChannel()
                    // Bumping the counter gives a new value on every press, so code watching it
                    // sees each channel change; starting from 0, two presses leave it at 2.
                    showControlsTrigger.value = showControlsTrigger.value + 1
                    handled = true
                }
            }
            Key.DirectionUp -> {
                if (isFullScreen.value) {
                    viewModel.nextChannel()
                    showControlsTrigger.value = showControlsTrigger.value + 1
                    handled = true
                }
            }
            Key.Back, Key.Escape -> {
                if (isFullScreen.value) {
                    isFullScreen.value = false
                    handled = true
                }
            }
        }
        return handled
    }
}
