/*
 * Draws one channel's video under an overlay with previous, full-screen toggle and next buttons.
 * Each call site owns an ExoPlayer that is created on entry and released when it leaves
 * composition, and the stream reloads whenever the URL changes. While shown, the player keeps the
 * window's screen on, and one timer effect decides when the overlay is visible.
 */
package com.example.romaniatvonline

import android.app.Activity
import android.view.SurfaceView
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * Plays the channel's stream with its own ExoPlayer, under controls that show on a tap and each
 * time showControlsOnInteraction changes, then hide after a few seconds.
 */
@Composable
fun VideoPlayer(
    channel: TvChannel,
    isFullScreen: Boolean,
    onNextChannel: () -> Unit,
    onPreviousChannel: () -> Unit,
    onToggleFullScreen: () -> Unit,
    showControlsOnInteraction: Int = 0
) {
    val context = LocalContext.current
    // Remembered without a key, so one player serves every channel this call site shows, and only
    // the media item is swapped.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Keyed on the player, so the release runs once, when this call site leaves composition, for
    // example when switching between the full-screen and normal branches.
    DisposableEffect(player) { onDispose { player.release() } }
    // Runs again only when the URL changes. A next or previous switch replaces the item and
    // prepares again, while recomposing with the same channel leaves playback alone.
    LaunchedEffect(channel.streamUrl) {
        player.setMediaItem(MediaItem.fromUri(channel.streamUrl))
        player.prepare()
        player.playWhenReady = true
    }

    // The safe cast yields null when the context is not an Activity, and then no flag is set.
    val window = (context as? Activity)?.window
    // The flag is added on entry, and ClearWindowFlagsOnDispose is returned as the effect's
    // result, so its dispose step runs when this call site leaves composition or the window
    // changes.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearWindowFlagsOnDispose(window)
    }

    // Serves only as an effect key. Nothing else reads its value.
    var taps by remember { mutableIntStateOf(0) }
    var controlsVisible by remember { mutableStateOf(true) }
    // A change to either key cancels the running timer and starts a new one, so each tap or D-pad
    // trigger brings the controls back for another full 4000 ms.
    LaunchedEffect(showControlsOnInteraction, taps) {
        controlsVisible = true
        delay(4000)
        controlsVisible = false
    }

    // In full screen the player fills its parent. Otherwise its height follows its width at 16:9,
    // so a width of 360 dp gives a height of 202.5 dp.
    Box(
        (if (isFullScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            .background(Color.Black)
            .clickable { taps++ }
    ) {
        // The factory runs once for this AndroidView and attaches the new SurfaceView to the
        // player remembered above.
        AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
        if (controlsVisible) {
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0x99000000)),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                TextButton(onClick = onPreviousChannel) { Text(stringResource(R.string.previous), color = Color.White) }
                // The same button enters or leaves full screen. Its label follows isFullScreen,
                // and the caller's callback does the actual switch.
                TextButton(onClick = onToggleFullScreen) {
                    Text(stringResource(if (isFullScreen) R.string.exit_fullscreen else R.string.fullscreen), color = Color.White)
                }
                TextButton(onClick = onNextChannel) { Text(stringResource(R.string.next), color = Color.White) }
            }
        }
    }
}
