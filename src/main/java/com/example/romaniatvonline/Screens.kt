/*
 * Holds the stateless pieces the main screen is built from: the header with search and settings,
 * the row of category chips, the channel grid and the channel info block. Each takes plain values
 * and callbacks, so selection and filtering live in the caller, and these pieces only draw and
 * report taps. Accent marks the selected chip, the selected tile and the programme on air.
 */
package com.example.romaniatvonline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Marks what is selected and colours the loading spinner. */
internal val Accent = Color(0xFF00A3DA)

@Composable
fun AppHeader(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    isSearchActive: Boolean,
    onToggleSearch: () -> Unit,
    onOpenSettings: () -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The field and the title fill the same weighted slot, so the two buttons keep their place
        // when search opens or closes.
        if (isSearchActive) {
            // A controlled field: its text is always the caller's searchQuery, so typed input
            // appears only after the caller passes the new value back.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.search_hint)) },
                singleLine = true
            )
        } else {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        }
        // This button only flips isSearchActive in MainScreen, so closing search hides the field
        // but leaves the query and its filtering in place.
        TextButton(onClick = onToggleSearch) { Text(stringResource(R.string.search)) }
        TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.settings)) }
    }
}

@Composable
fun CategoryBar(categories: List<String>, selectedCategory: String, onCategorySelected: (String) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip counts as selected only when its text equals selectedCategory exactly. A click
        // reports the name and leaves the highlight to the caller's next value.
        items(categories) { category ->
            FilterChip(
                selected = category == selectedCategory,
                onClick = { onCategorySelected(category) },
                label = { Text(category) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Accent, selectedLabelColor = Color.Black)
            )
        }
    }
}

@Composable
fun ChannelGrid(channels: List<TvChannel>, onChannelClick: (TvChannel) -> Unit, selectedChannelId: Int?, columns: Int) {
    // The test tag lets the tests tell grid tiles apart from the info title and the chips that
    // share their text.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.testTag("channels"),
        contentPadding = PaddingValues(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keyed by channel id, so each tile keeps its state with its channel when filtering drops
        // or reorders items. Ids must be unique, because the lazy grid throws on a duplicate key.
        items(channels, key = { it.id }) { channel ->
            val selected = channel.id == selectedChannelId
            // selectable gives each tile a Selected semantics flag and a click action, which
            // assertIsSelected and the isSelectable matcher in the tests rely on.
            Box(
                Modifier
                    .height(64.dp)
                    .background(if (selected) Accent else Color.DarkGray, RoundedCornerShape(8.dp))
                    .selectable(selected) { onChannelClick(channel) }
                    .padding(4.dp),
                contentAlignment = Alignment.Center
            ) {
                // The text turns black on the accent background, and titles longer than two lines
                // are cut off.
                Text(channel.title, color = if (selected) Color.Black else Color.White, textAlign = TextAlign.Center, maxLines = 2)
            }
        }
    }
}

@Composable
fun ChannelInfoSection(channel: TvChannel) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(channel.title, style = MaterialTheme.typography.titleMedium)
        Text(channel.genres.joinToString(", "), color = Color.Gray)
        // A missing EPG and an empty programme list both become an empty list here, so both lead
        // to the no-guide text.
        val programs = channel.epg?.programs.orEmpty()
        // This is not an else branch. With no programmes, take(2) below yields nothing, so only
        // this text shows. With three programmes the first two show, and with one only the on-air
        // line shows.
        if (programs.isEmpty()) Text(stringResource(R.string.no_epg))
        // The guide starts at the programme on air, so the first is now and the second next.
        programs.take(2).forEachIndexed { i, p ->
            Text(
                stringResource(if (i == 0) R.string.now_on else R.string.up_next, p.start, p.end, p.title),
                color = if (i == 0) Accent else Color.Unspecified
            )
        }
    }
}
