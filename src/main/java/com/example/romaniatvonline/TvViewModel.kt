/*
 * Keeps the state of a TV channel browser: on creation it loads the channel list once from
 * ApiService, selects the first channel, then fetches each channel's EPG concurrently and patches
 * it in as it arrives. The UI reads filteredChannels, which is recomputed from the channel list,
 * the chosen category and the search query whenever any of them changes. The setters change those
 * inputs. nextChannel and previousChannel step through the filtered list and wrap around at its
 * ends.
 */
package com.example.romaniatvonline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TvViewModel : ViewModel() {
    private val apiService = ApiService.create()

    private val _channels = MutableStateFlow<List<TvChannel>>(emptyList())
    
    private val _selectedCategory = MutableStateFlow("Toate")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // A non-empty search overrides the category filter
    val filteredChannels = combine(_channels, _selectedCategory, _searchQuery) { list, cat, query ->
        if (query.isNotEmpty()) {
            list.filter { it.title.contains(query, ignoreCase = true) }
        } else if (cat == "Toate") {
            list
        } else {
            // Category matching ignores case, and "Stiri" also matches the genre spelled with the
            // comma-below S.
            list.filter { ch ->
                ch.genres.any { it.equals(cat, ignoreCase = true) || (cat == "Stiri" && it == "\u0218tiri") }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedChannel = MutableStateFlow<TvChannel?>(null)
    val selectedChannel: StateFlow<TvChannel?> = _selectedChannel.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _loadFailed = MutableStateFlow(false)
    val loadFailed: StateFlow<Boolean> = _loadFailed.asStateFlow()

    val categories = listOf("Toate", "Generale", "Stiri", "Sport", "Filme", "Copii", "Diverse", "Muzica")

    init {
        loadChannels()
    }

    private fun loadChannels() {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                val response = apiService.getChannels()
                _channels.value = response.items
                
                // With an empty response the selection stays null.
                if (response.items.isNotEmpty()) {
                    _selectedChannel.value = response.items.first()
                }

                // Fetch the EPG of every channel in parallel
                response.items.forEach { channel ->
                    launch {
                        // These child coroutines keep running after the finally block below, so
                        // isLoading turns false before any EPG arrives. Catching here keeps one
                        // failed EPG from cancelling its siblings.
                        try {
                            // Channels with an empty slug never get an EPG.
                            if (channel.slug.isNotEmpty()) {
                                val epg = apiService.getEpg(channel.slug)
                                updateChannelEpg(channel.id, epg)
                            }
                        } catch (e: Exception) {
                            // Silent fail for EPG
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Only a failure of getChannels sets this; EPG failures are swallowed above.
                _loadFailed.value = true
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun updateChannelEpg(channelId: Int, epg: EpgResponse) {
        // Builds a new list so the StateFlow emits and filteredChannels recomputes.
        _channels.value = _channels.value.map { 
            if (it.id == channelId) it.copy(epg = epg) else it 
        }
        // The selected channel is held separately, so without this patch it would keep showing the
        // old EPG.
        if (_selectedChannel.value?.id == channelId) {
            _selectedChannel.value = _selectedChannel.value?.copy(epg = epg)
        }
    }

    fun selectChannel(channel: TvChannel) {
        _selectedChannel.value = channel
    }

    fun selectCategory(category: String) {
        _selectedCategory.value = category
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun nextChannel() {
        // This reads the cached stateIn value, which is only kept up to date while something
        // collects filteredChannels.
        val list = filteredChannels.value
        // If the selection is not in the filtered list, index is -1 and selection jumps to the
        // first item. With 3 items and index 2 it wraps to index 0.
        val index = list.indexOfFirst { it.id == _selectedChannel.value?.id }
        if (index != -1 && index < list.size - 1) {
            _selectedChannel.value = list[index + 1]
        } else if (list.isNotEmpty()) {
            _selectedChannel.value = list.first()
        }
    }

    fun previousChannel() {
        val list = filteredChannels.value
        val index = list.indexOfFirst { it.id == _selectedChannel.value?.id }
        // An index of 0 or -1 both go to the last item.
        if (index > 0) {
            _selectedChannel.value = list[index - 1]
        } else if (list.isNotEmpty()) {
            _selectedChannel.value = list.last()
        }
    }
}
