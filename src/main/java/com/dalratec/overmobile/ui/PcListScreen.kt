/*
 * Shows the account's PCs as a filterable lazy grid and opens one with the chosen video codec.
 * PcListScreen derives the filtered list, a status line and a wide flag from the control state and
 * the screen width. It passes them to PcListItemContent, which builds each card and its open
 * action. The key, span and content-type adapter classes turn per-PC functions into the
 * index-based callbacks that LazyVerticalGrid takes, and all of them index the same filtered list
 * whose size is given as count. The codec choice and the search text survive recreation through
 * rememberSaveable.
 */
package com.dalratec.overmobile.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.R
import com.dalratec.overmobile.control.OverviewControlState
import com.dalratec.overmobile.control.OverviewPc
import com.dalratec.overmobile.control.VideoCodec
import com.dalratec.overmobile.runtime.CatalogStatus

/**
 * The signed-in account's PCs as a grid of preview cards, keyed by PC id. Tapping a card opens
 * that PC with the codec chosen above the grid.
 */
@Composable
internal fun PcListScreen(
    state: OverviewControlState,
    errorMessage: String?,
    onSelectPc: (String, VideoCodec) -> Unit,
    onDisconnect: () -> Unit,
    settings: OverviewPreferences,
    onControlPreview: (Int) -> Unit,
) {
    // options.tileDp sets the minimum cell width of the adaptive grid; options.previewFps is only
    // forwarded to the caller.
    val options = settings.value
    // Previews run at the stored rate while the list is shown.
    LaunchedEffect(options.previewFps) { onControlPreview(options.previewFps) }
    // Kept as a MutableState object rather than a delegated var, so PcListItemContent can read its
    // current value when a card is tapped. It starts at H264.
    val codecState = rememberSaveable { mutableStateOf(VideoCodec.H264) }
    var query by rememberSaveable { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Remembered per focus manager and keyboard so the cards receive a stable lambda. keyboard may
    // be null, and then only focus is cleared.
    val dismissKeyboard = remember(focusManager, keyboard) {
        {
            focusManager.clearFocus()
            keyboard?.hide()
            Unit
        }
    }
    // A blank query shows every PC. Otherwise the trimmed query is matched anywhere in the name,
    // ignoring case: " off " matches "PC 3 · Office".
    val items = state.pcs.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
    val available = state.canSelectPc
    // Branch order matters. LOADING wins over everything, then reconnecting or a list that can't
    // be selected, and only then an empty list. An empty list while loading therefore still reads
    // as loading.
    val status = when {
        state.catalogStatus == CatalogStatus.LOADING -> "PC 목록을 불러오는 중…"
        state.catalogStatus == CatalogStatus.RECONNECTING || !available -> "연결을 복구하고 있습니다…"
        state.pcs.isEmpty() -> "이 계정에 연결된 PC가 없습니다."
        else -> "제어할 PC를 고르세요."
    }
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
        // At 600 dp and above, cards become tiles that share rows; below it, each card is a
        // full-width row.
        val wide = maxWidth >= 600.dp
        // Rebuilt on every recomposition from the current filtered list, so the item content
        // indexes the same list whose size is passed as count.
        val content = PcListItemContent(items, state, available, wide, dismissKeyboard, onSelectPc, codecState)
        LazyVerticalGrid(
            columns = GridCells.Adaptive(options.tileDp.dp),
            modifier = Modifier.fillMaxSize().testTag("pc_list"),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header always spans the full line, whatever the number of columns.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    BrandBar(onBack = onDisconnect)
                    Text("내 PC", style = MaterialTheme.typography.headlineMedium)
                    Text(status, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    ErrorMessage(errorMessage)
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().testTag("pc_search"),
                        singleLine = true,
                        leadingIcon = { Icon(painterResource(R.drawable.ic_ov_search), contentDescription = null) },
                        label = { Text("PC 이름 검색") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { dismissKeyboard() }),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("영상 코덱", style = MaterialTheme.typography.labelLarge)
                        // One chip per VideoCodec entry; every entry other than H264 is labelled
                        // HEVC.
                        VideoCodec.entries.forEach { codec ->
                            FilterChip(
                                selected = codecState.value == codec,
                                onClick = { codecState.value = codec },
                                label = { Text(if (codec == VideoCodec.H264) "H.264" else "HEVC") },
                            )
                        }
                    }
                }
            }
            // Keys are PC ids, so the ids in items must be unique, because a lazy grid rejects a
            // duplicate key.
            items(
                count = items.size,
                key = PcListItemKey(OverviewPc::id, items),
                // On a narrow screen every card takes a whole row.
                span = PcListItemSpan({ scope, _ -> GridItemSpan(if (wide) 1 else scope.maxLineSpan) }, items),
                contentType = PcListItemContentType(PcListDefaultContentType, items),
            ) { index ->
                with(content) { Item(index) }
            }
        }
    }
}

/** One PC: its latest preview (or a monitor icon), its name and whether it can be opened. */
@Composable
private fun PcCard(
    pc: OverviewPc,
    preview: Bitmap?,
    canOpen: Boolean,
    wide: Boolean,
    unavailable: Boolean,
    onOpen: () -> Unit,
) {
    // When canOpen is false, clickable is disabled rather than removed, so the card still draws
    // but ignores taps.
    OutlinedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = canOpen, onClick = onOpen)
            .testTag("pc_${pc.id}"),
    ) {
        // Both layouts share this thumbnail. The caller's modifier sets the width and aspectRatio
        // derives the height: 120 dp wide gives 67.5 dp tall.
        val thumbnail = @Composable { modifier: Modifier ->
            Box(modifier.aspectRatio(16f / 9f).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                if (preview != null) {
                    // ContentScale.Fit letterboxes a preview whose ratio isn't 16:9 against the
                    // surfaceVariant background.
                    Image(preview.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    OverviewIcon(R.drawable.ic_ov_monitor)
                }
            }
        }
        val label = @Composable {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(pc.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A list-wide unavailable state outranks the PC's own offline flag; only an
                // available PC in an available list shows its platform.
                Text(
                    when {
                        unavailable -> "목록 갱신 중"
                        !pc.available -> "오프라인"
                        else -> pc.platform
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Wide screens show tiles; narrow ones show a row with a small thumbnail.
        if (wide) {
            Column {
                thumbnail(Modifier.fillMaxWidth())
                label()
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                thumbnail(Modifier.width(120.dp))
                label()
            }
        }
    }
}

/**
 * Carries everything a card needs so the grid's item lambda stays small. Item reads items by
 * index, so the index must be below items.size.
 */
private class PcListItemContent(
    private val items: List<OverviewPc>,
    private val control: OverviewControlState,
    private val available: Boolean,
    private val wide: Boolean,
    private val dismissKeyboard: () -> Unit,
    private val onSelectPc: (String, VideoCodec) -> Unit,
    private val codecState: MutableState<VideoCodec>
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val pc = items[index]
        // preview is null when none is held for this id, and PcCard then shows a monitor icon.
        val preview = control.previews[pc.id]
        // A card opens only when both the list and this PC are available.
        val canOpen = available && pc.available
        // 카드를 누르면 키보드를 닫고 현재 선택한 코덱으로 PC를 연다.
        val open = remember(dismissKeyboard, onSelectPc, pc, codecState) {
            {
                dismissKeyboard()
                // Read at click time, so the latest codec choice applies without re-creating the
                // lambda.
                onSelectPc(pc.id, codecState.value)
            }
        }

        // !available marks every card when the whole list is unavailable.
        PcCard(pc, preview, canOpen, wide, !available, open)
    }
}

/**
 * Maps a grid index to key(items[index]); an out-of-range index throws.
 */
private class PcListItemKey(
    private val key: (OverviewPc) -> String,
    private val items: List<OverviewPc>
) : (Int) -> Any {
    /**
     * Serves as the grid's key: index 2 of a three-PC list returns the third PC's id.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Adapts a per-PC span function to the grid's index-based span callback; index must be within
 * items.
 */
private class PcListItemSpan(
    private val span: (LazyGridItemSpanScope, OverviewPc) -> GridItemSpan,
    private val items: List<OverviewPc>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Lets PcListScreen choose a span per PC while the grid supplies only an index; the function
     * passed there ignores the PC and uses the wide flag.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

/**
 * Index-based content type built from a per-PC function; index must be in range.
 */
private class PcListItemContentType(
    private val contentType: (OverviewPc) -> Any?,
    private val items: List<OverviewPc>
) : (Int) -> Any? {
    /**
     * Combined with PcListDefaultContentType, every card gets null, which means one shared content
     * type for reuse.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Returns null for every item, so all items share one content type.
 */
private object PcListDefaultContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type admits only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
