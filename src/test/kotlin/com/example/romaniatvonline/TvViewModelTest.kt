/*
 * Robolectric tests run TvViewModel against the TvApiStub process: each builds a fresh view model,
 * which loads over HTTP by itself, then polls with waitFor and checks navigation, guide merging
 * and the failure path.
 */
package com.example.romaniatvonline

import android.os.Looper
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.launchIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvViewModelTest {
    /**
     * Polls every 10 ms and idles the main looper between checks so work posted to it runs; fails
     * after ten seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A view model loaded from the stand-in, its filtered list collected as the screen does. */
    private fun loaded(): TvViewModel {
        // Read only to run TvApiStandIn's init, so the server is up and tv.api.url is set before
        // the view model starts loading.
        TvApiStandIn.url
        val vm = TvViewModel()
        vm.filteredChannels.launchIn(vm.viewModelScope)
        waitFor { !vm.isLoading.value && vm.filteredChannels.value.isNotEmpty() }
        return vm
    }

    private fun TvViewModel.titles() = filteredChannels.value.map { it.title }
    private fun TvViewModel.selected() = selectedChannel.value?.title

    @Test
    fun nextAndPreviousWrap() {
        val vm = loaded()
        vm.previousChannel()
        assertEquals("Actual", vm.selected())
        vm.setSearchQuery("a")
        waitFor { vm.titles() == listOf("Cinema Max", "Muzica Hit", "Actual") }
        // Actual is last of the three, so next wraps to the first, Cinema Max.
        vm.nextChannel()
        assertEquals("Cinema Max", vm.selected())
        // A selection missing from the filtered list goes to its first on next, its last on previous.
        vm.setSearchQuery("tv")
        waitFor { vm.titles().size == 2 }
        vm.nextChannel()
        assertEquals("TV Unu", vm.selected())
        vm.setSearchQuery("a")
        waitFor { vm.titles().size == 3 }
        // The selection is now TV Unu, which is not among these three, so previous gives the last,
        // Actual.
        vm.previousChannel()
        assertEquals("Actual", vm.selected())
    }

    @Test
    fun epgMergedIntoListAndSelection() {
        val vm = loaded()
        // loaded() can return before the guides arrive, so this waits for them too.
        waitFor { vm.filteredChannels.value.count { it.epg != null } == 6 }
        assertNotNull(vm.selectedChannel.value?.epg)
        // The stand-in has no guide for this channel; it stays in the list without one.
        assertNull(vm.filteredChannels.value.first { it.title == "Muzica Hit" }.epg)
    }

    @Test
    fun unreachableApiEndsLoadingEmpty() {
        val url = TvApiStandIn.url
        // url is read first so that init cannot overwrite this property later; the test expects
        // the load from port 1 to fail.
        System.setProperty("tv.api.url", "http://localhost:1/")
        try {
            val vm = TvViewModel()
            waitFor { !vm.isLoading.value }
            assertEquals(emptyList<TvChannel>(), vm.filteredChannels.value)
            assertNull(vm.selectedChannel.value)
        } finally {
            // The property is process-wide, so later tests need the server's address back.
            System.setProperty("tv.api.url", url)
        }
    }
}
