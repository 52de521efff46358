/*
 * Drives MainActivity under Robolectric against TvApiStandIn. The tests cover the channel list,
 * filtering, selection, full screen and the settings dialog, and they also call the key handler
 * and applySystemBars directly. Most tests wait for visible text and then assert on the semantics
 * tree. Playback is confirmed by waiting for the matching stream GET in TvApiStandIn.requests. The
 * expected titles and their order depend on the channel data that TvApiStandIn serves.
 */
package com.example.romaniatvonline

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.view.KeyEvent.ACTION_DOWN
import android.view.KeyEvent.ACTION_UP
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ESCAPE
import android.view.WindowInsets.Type.navigationBars
import android.view.WindowInsets.Type.statusBars
import android.view.WindowManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit runs the constructor once per test, so clearing the request log here keeps each test's
     * stream checks from matching requests left by an earlier test.
     */
    init {
        TvApiStandIn.requests.clear()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)
    /**
     * Returns false instead of failing when nothing matches, which makes it usable inside waitFor.
     * The substring match finds text anywhere on screen.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Looks only at nodes under the channels grid, because a title can also appear in the info
     * section.
     */
    private fun tile(title: String) = rule.onNode(hasText(title) and hasAnyAncestor(hasTestTag("channels")))
    /**
     * Polls the request log for the playlist GET for a slug, so tvunu is expected as GET
     * /stream/tvunu.m3u8.
     */
    private fun streamRequested(slug: String) = waitFor { "GET /stream/$slug.m3u8" in TvApiStandIn.requests }

    /**
     * Sport Plus appearing is taken as the sign that the channel list has loaded.
     */
    private fun started() = waitFor { shown("Sport Plus") }

    @Test
    fun startShowsChannelsAndPlaysTheFirst() {
        started()
        // The first channel is expected to be selected with no tap.
        tile("TV Unu").assertIsSelected()
        rule.onNode(isFocused()).assertExists()
        streamRequested("tvunu")
        waitFor { shown("Acum ") }
        val flags = rule.activity.window.attributes.flags
        // Infix and binds tighter than !=, so this checks (flags and FLAG_KEEP_SCREEN_ON) != 0.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Portrait stacks the categories below the player.
        assertTrue(rule.onNodeWithText("Toate").fetchSemanticsNode().boundsInRoot.top >
            rule.onNodeWithText("Ecran complet").fetchSemanticsNode().boundsInRoot.bottom)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapePutsCategoriesBesideThePlayer() {
        started()
        // Compares the chip's left edge with the button's right edge, so the categories must start
        // past the player's column.
        assertTrue(rule.onNodeWithText("Toate").fetchSemanticsNode().boundsInRoot.left >
            rule.onNodeWithText("Ecran complet").fetchSemanticsNode().boundsInRoot.right)
    }

    @Test
    fun categoryAndSearchFilterTheGrid() {
        started()
        // Waiting until Sport Plus disappears shows that the grid was filtered, and the Știri 24
        // tile must still be there afterwards.
        rule.onNodeWithText("Stiri").performClick()
        waitFor { !shown("Sport Plus") }
        tile("Știri 24").assertExists()
        rule.onNodeWithText("Caută").performClick()
        // The search field is found by its placeholder text. Typing tv must keep Copii TV and
        // remove the Actual tile.
        rule.onNodeWithText("Caută un canal").performTextInput("tv")
        waitFor { shown("Copii TV") }
        tile("Actual").assertDoesNotExist()
    }

    @Test
    fun tileAndPreviousControlSelectChannels() {
        started()
        tile("Sport Plus").performClick()
        tile("Sport Plus").assertIsSelected()
        // The tile and the info section's title
        assertEquals(2, rule.onAllNodesWithText("Sport Plus").fetchSemanticsNodes().size)
        streamRequested("sportplus")
        // Pressing Anterior while Sport Plus is selected must select Știri 24 and request its
        // stream.
        rule.onNodeWithText("Anterior").performClick()
        tile("Știri 24").assertIsSelected()
        streamRequested("stiri24")
    }

    @Test
    fun fullscreenSwitchesChannelsByDpadAndLeaves() {
        started()
        // Entering full screen must remove the category bar and request landscape orientation.
        rule.onNodeWithText("Ecran complet").performClick()
        rule.onNodeWithText("Toate").assertDoesNotExist()
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        // The controls hide after a few seconds and a D-pad switch shows them again.
        rule.mainClock.advanceTimeBy(5000)
        rule.onNodeWithText("Ieșire").assertDoesNotExist()
        // After the hide timer runs out, D-pad up must show the controls again and switch from TV
        // Unu to Știri 24.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        rule.onNodeWithText("Ieșire").assertExists()
        streamRequested("stiri24")
        // Two D-pad down presses from Știri 24 must end on Actual.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        rule.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        streamRequested("actual")
        // Back must leave full screen and clear the orientation request.
        rule.onRoot().performKeyInput { pressKey(Key.Back) }
        rule.onAllNodesWithText("Actual")[0].assertExists()
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        // Enters full screen again and this time leaves through the on-screen Ieșire button, which
        // calls VideoPlayer's toggle callback.
        rule.onNodeWithText("Ecran complet").performClick()
        rule.onNodeWithText("Ieșire").performClick()
        rule.onNodeWithText("Toate").assertExists()
    }

    @Test
    fun settingsDialogOpensAndCloses() {
        // There is no started() here, because the header's settings button is there before the
        // channels load.
        rule.onNodeWithText("Setări").performClick()
        // The text must show exactly TvApiStandIn.url, so this passes only if ApiService.baseUrl
        // resolves to that address.
        rule.onNodeWithText("Adresa TV API: ${TvApiStandIn.url}").assertExists()
        rule.onNodeWithText("Închide").performClick()
        rule.onNodeWithText("Adresa TV API", substring = true).assertDoesNotExist()
    }

    @Test
    fun keysPassThroughOutsideFullscreenAndOnKeyUp() {
        // Wraps a native Android key event in a Compose KeyEvent, so the handler can be called
        // without any UI.
        fun key(action: Int, code: Int) = KeyEvent(android.view.KeyEvent(action, code))
        val fullScreen = mutableStateOf(false)
        val trigger = mutableStateOf(0)
        val handler = MainActivityKeyHandler(TvViewModel(), fullScreen, trigger)
        // Outside full screen, both D-pad up and Back must pass through unconsumed.
        assertFalse(handler(key(ACTION_DOWN, KEYCODE_DPAD_UP)) || handler(key(ACTION_DOWN, KEYCODE_BACK)))
        fullScreen.value = true
        // In full screen a key-up is still ignored and leaves the trigger at 0, so only key-downs
        // act.
        assertFalse(handler(key(ACTION_UP, KEYCODE_DPAD_UP)))
        assertEquals(0, trigger.value)
        // Escape in full screen must be consumed and must clear the flag.
        assertTrue(handler(key(ACTION_DOWN, KEYCODE_ESCAPE)))
        assertFalse(fullScreen.value)
    }

    @Test
    fun systemBarsForFullscreenLandscapeAndPortrait() = runBlocking {
        val activity = rule.activity
        val view = activity.window.decorView
        // Reads the visibility the window's insets controller has requested, not the bars actually
        // drawn.
        fun visible(type: Int) = activity.window.insetsController!!.requestedVisibleTypes and type != 0
        // Expected results: full screen in portrait hides both bars; landscape outside full screen
        // clears the orientation request, keeps the status bar and hides the navigation bar;
        // portrait outside full screen shows both bars.
        applySystemBars(activity, view, false, mutableStateOf(true))
        assertFalse(visible(statusBars()) || visible(navigationBars()))
        applySystemBars(activity, view, true, mutableStateOf(false))
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertTrue(visible(statusBars()) && !visible(navigationBars()))
        applySystemBars(activity, view, false, mutableStateOf(false))
        assertTrue(visible(statusBars()) && visible(navigationBars()))
    }
}
