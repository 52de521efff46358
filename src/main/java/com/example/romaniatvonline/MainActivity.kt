/*
 * Hosts the whole app in one Compose tree under a dark Material theme. The view model's flows
 * become Compose state, and the screen-local flags for full screen, search, the settings dialog
 * and the controls trigger live in saveable state. MainScreen and the root key handler both
 * receive these same holders, so D-pad keys and on-screen buttons change one shared state. System
 * bars are reapplied whenever full screen or orientation changes, and the load-failure text and
 * the settings dialog draw on top of the main screen.
 */
package com.example.romaniatvonline

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to the activity, so the same instance, with its loaded
     * channels, outlives the recreation that a rotation causes.
     */
    private val viewModel: TvViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    // MainScreen receives these State objects rather than their values, so it
                    // reads them inside its own composition and recomposes when a StateFlow emits.
                    val selectedChannel = viewModel.selectedChannel.collectAsState()
                    val searchQuery = viewModel.searchQuery.collectAsState()
                    val selectedCategory = viewModel.selectedCategory.collectAsState()
                    val isLoading = viewModel.isLoading.collectAsState()
                    val channels = viewModel.filteredChannels.collectAsState()
                    // Saved, since locking landscape for fullscreen may recreate the activity.
                    val isFullScreen = rememberSaveable { mutableStateOf(false) }
                    // A counter rather than a flag: it goes to the key handler, and VideoPlayer
                    // restarts its hide timer whenever the number changes, so repeated presses
                    // keep showing the controls.
                    val showControlsTrigger = rememberSaveable { mutableStateOf(0) }
                    val isSearchActive = rememberSaveable { mutableStateOf(false) }
                    val showSettingsDialog = rememberSaveable { mutableStateOf(false) }
                    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
                    val view = LocalView.current
                    val focusRequester = remember { FocusRequester() }

                    // Keyed on both values, so the effect reruns after either one changes. It gets
                    // the MutableState itself rather than its value, so the call can also read or
                    // write the flag.
                    LaunchedEffect(isFullScreen.value, isLandscape) {
                        applySystemBars(this@MainActivity, view, isLandscape, isFullScreen)
                    }
                    // LaunchedEffect(Unit) runs once for this composition, so the root Box is
                    // asked for focus at start and its key handler can receive D-pad input before
                    // anything is tapped.
                    LaunchedEffect(Unit) { requestInitialFocus(focusRequester) }

                    // The handler sits on the root, above MainScreen, so key events that no
                    // focused child consumes bubble up to it. focusRequester must come before
                    // focusable, or the request would not reach this Box.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .onKeyEvent(MainActivityKeyHandler(viewModel, isFullScreen, showControlsTrigger))
                            .focusRequester(focusRequester)
                            .focusable()
                    ) {
                        // MainScreen is an object that implements a composable function type, so
                        // it is built and then invoked with the trailing (). Every recomposition
                        // of this block builds a new instance.
                        MainScreen(
                            isFullScreen, selectedChannel, viewModel, showControlsTrigger, isLandscape, searchQuery,
                            isSearchActive, showSettingsDialog, selectedCategory, isLoading, channels
                        )()
                    }

                    if (viewModel.loadFailed.collectAsState().value) {
                        Text(stringResource(R.string.load_failed), Modifier.wrapContentSize())
                    }

                    // One lambda serves both dismissal and the Close button, so tapping outside,
                    // pressing Back or pressing Close all clear the flag. The text reads
                    // ApiService.baseUrl during composition and so shows the property's current
                    // value.
                    if (showSettingsDialog.value) {
                        val close = { showSettingsDialog.value = false }
                        AlertDialog(
                            onDismissRequest = close,
                            confirmButton = { TextButton(onClick = close) { Text(stringResource(R.string.close)) } },
                            title = { Text(stringResource(R.string.settings)) },
                            text = { Text(stringResource(R.string.api_address, ApiService.baseUrl)) }
                        )
                    }
                }
            }
        }
    }
}
