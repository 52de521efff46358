/*
 * Lays out the main screen as a composable object built from the activity's state holders.
 * Invoking it picks one of three trees. Full screen puts only the player in a black focusable box.
 * Landscape puts the player and channel info on the left, with categories over a two-column grid
 * on the right. Portrait stacks everything above a three-column grid. Reads go through the State
 * objects passed in. Writes go either to MutableStates that MainActivity and its key handler
 * share, or to TvViewModel methods, and callbacks are remembered so children get the same lambda
 * instances across recompositions.
 */
package com.example.romaniatvonline

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

/**
 * Takes holders instead of values so that every .value read happens inside invoke, where Compose
 * records it. Three are MutableState because this screen writes the full-screen, search and
 * settings flags, which MainActivity's key handler and dialog also read.
 */
class MainScreen(
    private val isFullScreen: MutableState<Boolean>,
    private val selectedChannel: State<TvChannel?>,
    private val viewModel: TvViewModel,
    private val showControlsTrigger: MutableState<Int>,
    private val isLandscape: Boolean,
    private val searchQuery: State<String>,
    private val isSearchActive: MutableState<Boolean>,
    private val showSettingsDialog: MutableState<Boolean>,
    private val selectedCategory: State<String>,
    private val isLoading: State<Boolean>,
    private val channels: State<List<TvChannel>>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Reading the state here ties this composable to it, so flipping it swaps the whole tree
        // between the full-screen and normal branches.
        if (isFullScreen.value) {
            // Full-screen mode
            val focusRequester = remember { FocusRequester() }
            // This Box has its own FocusRequester, separate from the activity's root one, so
            // entering full screen moves focus into this subtree. Key events from here still
            // bubble up to the root handler.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .focusRequester(focusRequester)
                    .focusable(),
                contentAlignment = Alignment.TopStart
            ) {
                // Runs once each time the full-screen branch enters composition, after the
                // modifiers are attached, so the focusable Box takes focus and receives key input.
                // Without it, nothing in this branch holds focus on entry.
                LaunchedEffect(Unit) { focusRequester.requestFocus() }

                // With no selected channel the full-screen view stays a black Box that still holds
                // focus, and there is no exit callback on screen.
                selectedChannel.value?.let { channel ->
                    val onNextStable = remember(viewModel) { { viewModel.nextChannel() } }
                    // Keyed on viewModel, so both lambdas survive recomposition. A switch changes
                    // selectedChannel, which recomposes VideoPlayer with the new channel while the
                    // callbacks stay the same.
                    val onPreviousStable = remember(viewModel) { { viewModel.previousChannel() } }
                    // Captures the state object itself, so the write reaches the same state this
                    // composable reads and returns to the normal branch.
                    val exitCallback = remember { { isFullScreen.value = false } }

                    // Passing the trigger's current value means each change to it recomposes the
                    // player with a new value.
                    VideoPlayer(
                        channel = channel,
                        isFullScreen = true,
                        onNextChannel = onNextStable,
                        onPreviousChannel = onPreviousStable,
                        onToggleFullScreen = exitCallback,
                        showControlsOnInteraction = showControlsTrigger.value
                    )
                }
            }
        } else {
            // Main UI
            Column(
                modifier = Modifier.statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Keyed on the view model so the callback instance stays the same across
                // recompositions and changes only if the view model changes.
                val searchCallback = remember(viewModel) { { q: String -> viewModel.setSearchQuery(q) } }
                // An unkeyed remember keeps the first lambda, which captured the MutableState
                // object. This works because MainActivity passes the same saveable object every
                // time, so the lambda flips the flag the header reads, from false to true or back.
                val onSearchToggle = remember { { isSearchActive.value = !isSearchActive.value } }
                // This lambda only opens the dialog. The close lambda in MainActivity writes the
                // same state.
                val onSettingsOpen = remember { { showSettingsDialog.value = true } }

                // In search mode the header shows a text field in place of the title. Each
                // keystroke goes straight to setSearchQuery, and the grid below shows the view
                // model's filtered channels.
                AppHeader(
                    searchQuery = searchQuery.value,
                    onSearchQueryChange = searchCallback,
                    isSearchActive = isSearchActive.value,
                    onToggleSearch = onSearchToggle,
                    onOpenSettings = onSettingsOpen
                )

                // This is a plain Boolean fixed at construction, not state, so orientation changes
                // take effect only through a new instance. The left column gets weight 1.3 and the
                // right 1, splitting the width about 57% to 43% (1.3 / 2.3 and 1 / 2.3).
                if (isLandscape) {
                    // Landscape: player + list side-by-side
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Left: video + channel info
                        Column(
                            modifier = Modifier
                                .weight(1.3f)
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The player and info appear only once a channel is selected. Until
                            // then the left pane is empty, while the right one still shows the
                            // categories and the grid.
                            selectedChannel.value?.let { channel ->
                                val onNextStable = remember(viewModel) { { viewModel.nextChannel() } }
                                val onPreviousStable = remember(viewModel) { { viewModel.previousChannel() } }
                                // Entering full screen only sets the shared flag. MainActivity's
                                // effect then reapplies the system bars, and invoke recomposes
                                // into the full-screen branch.
                                val onFullScreenStable = remember { { isFullScreen.value = true } }

                                // This call site differs from the full-screen one, so switching
                                // modes disposes this player and releases its ExoPlayer, and a new
                                // player prepares the stream again. showControlsOnInteraction is
                                // left at 0 here, so only taps restart the hide timer.
                                VideoPlayer(
                                    channel = channel,
                                    isFullScreen = false,
                                    onNextChannel = onNextStable,
                                    onPreviousChannel = onPreviousStable,
                                    onToggleFullScreen = onFullScreenStable
                                )
                                // Sits under the player in the same column and shows the same
                                // channel's title, genres and guide lines.
                                ChannelInfoSection(channel = channel)
                            }
                        }

                        // Right: categories + grid
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The view model owns the chosen category. The bar reads it back
                            // through selectedCategory, so a chip's highlight changes only after
                            // the view model updates.
                            val categoryCallback = remember(viewModel) { { cat: String -> viewModel.selectCategory(cat) } }

                            CategoryBar(
                                categories = viewModel.categories,
                                selectedCategory = selectedCategory.value,
                                onCategorySelected = categoryCallback
                            )

                            // The spinner replaces only the grid, so the category bar stays usable
                            // while loading.
                            if (isLoading.value) {
                                // fillMaxSize inside this column takes the height left below the
                                // category bar, so the spinner is centred in the space the grid
                                // would fill.
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(color = Accent)
                                }
                            } else {
                                // A tap goes to selectChannel. The new selected id then highlights
                                // that tile, and the change to selectedChannel switches the
                                // player's stream.
                                val onChannelClickStable = remember(viewModel) { { ch: TvChannel -> viewModel.selectChannel(ch) } }
                                // Two columns fit the narrower right-hand pane, and portrait uses
                                // three.
                                ChannelGrid(
                                    channels = channels.value,
                                    onChannelClick = onChannelClickStable,
                                    selectedChannelId = selectedChannel.value?.id,
                                    columns = 2
                                )
                            }
                        }
                    }
                } else {
                    // Portrait: stacked layout
                    selectedChannel.value?.let { channel ->
                        val onNextStable = remember(viewModel) { { viewModel.nextChannel() } }
                        val onPreviousStable = remember(viewModel) { { viewModel.previousChannel() } }
                        val onFullScreenStable = remember { { isFullScreen.value = true } }

                        // Outside full screen the player is full width at 16:9, so everything
                        // after it in the column starts below it.
                        VideoPlayer(
                            channel = channel,
                            isFullScreen = false,
                            onNextChannel = onNextStable,
                            onPreviousChannel = onPreviousStable,
                            onToggleFullScreen = onFullScreenStable
                        )
                        ChannelInfoSection(channel = channel)
                    }

                    // Shown whether or not a channel is selected, unlike the player and info
                    // section above it.
                    val categoryCallback = remember(viewModel) { { cat: String -> viewModel.selectCategory(cat) } }

                    // Here the bar comes after the player and info in the outer Column, which is
                    // what places the category chips under the player in portrait.
                    CategoryBar(
                        categories = viewModel.categories,
                        selectedCategory = selectedCategory.value,
                        onCategorySelected = categoryCallback
                    )

                    // This is the same loading branch as in landscape. Here fillMaxSize takes
                    // whatever height is left after the header, player, info and bar.
                    if (isLoading.value) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Accent)
                        }
                    } else {
                        val onChannelClickStable = remember(viewModel) { { ch: TvChannel -> viewModel.selectChannel(ch) } }
                        // With no selected channel, the selected id is null, so no tile matches
                        // it.
                        ChannelGrid(
                            channels = channels.value,
                            onChannelClick = onChannelClickStable,
                            selectedChannelId = selectedChannel.value?.id,
                            columns = 3
                        )
                    }
                }
            }
        }
    }
}
