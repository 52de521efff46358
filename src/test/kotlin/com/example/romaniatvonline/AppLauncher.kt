/*
 * Uses the Compose test rule only to drive MainActivity, and native graphics mode lets the decor
 * view draw into a real bitmap.
 */
package com.example.romaniatvonline

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the app against the TV API stand-in, prints the channels its grid shows and
 * saves a screenshot of the whole window to target/screen.png. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    /**
     * Reads the property only for its side effect, which initialises TvApiStandIn before the rule
     * starts the activity.
     */
    init {
        TvApiStandIn.url
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val tiles = isSelectable() and hasAnyAncestor(hasTestTag("channels"))
        // Waits first for tiles inside the channels grid, then for text containing Acum. Each
        // waitUntil fails the run after 10 000 ms.
        rule.waitUntil(10_000) { rule.onAllNodes(tiles).fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Acum", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(tiles).fetchSemanticsNodes().forEach { println("Channel: " + it.config[SemanticsProperties.Text].joinToString()) }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // Sized from the decor view's laid-out width and height. The view is drawn only after
        // waitForIdle, once layout has settled.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Stand-in saw: " + TvApiStandIn.requests)
    }
}
