/*
 * Requests focus through the given requester; it does not suspend itself.
 */
package com.example.romaniatvonline

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestInitialFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
