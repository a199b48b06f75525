/*
 * Renders the home screen where a signed-in user picks one of up to three connection actions, with
 * a layout that adapts to the viewport and the font scale. ProductScreen measures the space left
 * after system insets and chooses between a compact landscape-phone layout and a stacked portrait
 * layout. It builds the action cards once, as a composable lambda, so both layouts show the same
 * cards in the same order. HomeAction draws each card as a clickable Surface whose colors, icon
 * and spinner follow the busy and progress state. The caller holds all state, and the screen only
 * reports taps through its callbacks.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.R
import com.dalratec.overmobile.runtime.ProductId

/**
 * isBusy disables every action card at once. pendingProduct only chooses which card shows a
 * progress message instead of its summary. When manualConnectionConfiguration is true, the Desk ID
 * card and its divider are left out.
 */
@Composable
fun ProductScreen(
    displayName: String,
    manualConnectionConfiguration: Boolean,
    isBusy: Boolean,
    errorMessage: String?,
    onOpenOverviewControl: () -> Unit,
    onOpenOverviewClient: () -> Unit,
    onOpenOverDesk: () -> Unit,
    onLogout: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    pendingProduct: ProductId? = null,
) {
    // safeDrawingPadding runs before BoxWithConstraints measures, so maxWidth and maxHeight below
    // are the space left after system bars and cutouts.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Wide but short viewport: lay the actions out side by side.
        val landscapePhone =
            maxWidth >= 440.dp &&
                maxWidth > maxHeight &&
                maxHeight < 480.dp
        // Under the test above, an 800×360 dp phone counts as landscape, while a 1000×600 dp
        // tablet does not because its height reaches 480 dp. A font scale of 1.5 or more moves the
        // display name out of the landscape header.
        val largeFontScale = LocalDensity.current.fontScale >= 1.5f
        // The width cap grows to 960 dp in landscape so that the cards can sit side by side.
        // verticalScroll keeps content reachable when a short screen or a large font overflows the
        // height.
        Column(
            modifier = Modifier
                .widthIn(max = if (landscapePhone) 960.dp else 600.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(if (landscapePhone) 12.dp else 20.dp),
            verticalArrangement = Arrangement.spacedBy(if (landscapePhone) 8.dp else 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The landscape header packs the mark, heading, name and logout into one row. The
            // heading takes the remaining weight, so the name and the logout button keep their
            // natural widths.
            if (landscapePhone) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BrandMark(R.drawable.ic_launcher_foreground, Modifier.size(32.dp))
                    Text(
                        text = "어디에 연결할까요?",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // At large font scale the name would be cut hard at 130 dp, so it is shown in
                    // full below the cards instead.
                    if (!largeFontScale) {
                        Text(
                            text = displayName,
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.widthIn(max = 130.dp),
                        )
                    }
                    TextButton(onClick = onLogout) { LogoutButtonLabel() }
                }
            } else {
                // In portrait, logout goes into the BrandBar trailing slot, and the name and the
                // heading each get their own line below it.
                BrandBar(trailing = { TextButton(onClick = onLogout) { LogoutButtonLabel() } })
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = "어디에 연결할까요?",
                    style = MaterialTheme.typography.headlineMedium,
                )
            }
            // The error sits between the header and the cards in both layouts.
            ErrorMessage(errorMessage)

            // The lambda takes the modifier each card should use, so the landscape Row can pass
            // weights and the portrait Column can pass full width. Card order is control, then
            // Desk when shown, then phone sharing. Only the control card is primary.
            val actions: @Composable (Modifier) -> Unit = { modifier ->
                HomeAction(
                    title = "내 PC 열기",
                    summary = "같은 계정의 PC를 제어합니다.",
                    icon = R.drawable.ic_ov_monitor,
                    tag = "home_control",
                    busy = isBusy,
                    progress = if (pendingProduct == ProductId.OVERVIEW_CONTROL) "PC 목록 준비 중…" else null,
                    onClick = onOpenOverviewControl,
                    modifier = modifier,
                    landscape = landscapePhone,
                    primary = true,
                )
                if (!manualConnectionConfiguration) {
                    // The Desk card shows progress only while pendingProduct is
                    // OVERDESK_CONTROLLER. The phone-sharing card never shows progress.
                    HomeAction(
                        title = "Desk ID로 연결",
                        summary = "상대방의 승인을 받아 연결합니다.",
                        icon = R.drawable.ic_ov_arrow_forward,
                        tag = "home_desk",
                        busy = isBusy,
                        progress = if (pendingProduct == ProductId.OVERDESK_CONTROLLER) "Desk 연결 준비 중…" else null,
                        onClick = onOpenOverDesk,
                        modifier = modifier,
                        landscape = landscapePhone,
                    )
                    // The divider is dropped in landscape, where the cards are laid out in a row
                    // rather than stacked.
                    if (!landscapePhone) HorizontalDivider()
                }
                HomeAction(
                    title = "이 휴대폰 공유",
                    summary = "PC에서 휴대폰 화면을 봅니다.",
                    icon = R.drawable.ic_ov_phone,
                    tag = "home_client",
                    busy = isBusy,
                    progress = null,
                    onClick = onOpenOverviewClient,
                    modifier = modifier,
                    landscape = landscapePhone,
                )
            }
            // height(IntrinsicSize.Min) on the Row, together with fillMaxHeight on each card,
            // makes all cards as tall as the tallest one.
            if (landscapePhone) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) splits the width evenly. For example, 800 dp of width minus 24 dp
                    // of padding leaves 776 dp, and with three cards and two 8 dp gaps each card
                    // gets 253 dp.
                    actions(Modifier.weight(1f).fillMaxHeight())
                }
                // This is where the name moved out of the header at large font scale now appears.
                if (largeFontScale) {
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // In portrait the cards stack, and the Column's 16 dp spacing separates them.
                actions(Modifier.fillMaxWidth())
            }
            Text(
                text = "PC 제어는 앱을 벗어나면 종료됩니다. 휴대폰 화면 공유는 알림에서 종료할 수 있습니다.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The privacy link is the last item, so it is reached by scrolling when content
            // overflows.
            PrivacyPolicyLink(onOpenPrivacyPolicy)
        }
    }
}

/**
 * Draws one action card. landscape chooses a vertical tile with the icon on top, and portrait
 * chooses a row with the icon leading and a trailing indicator.
 */
@Composable
private fun HomeAction(
    title: String,
    summary: String,
    icon: Int,
    tag: String,
    busy: Boolean,
    progress: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    landscape: Boolean,
    primary: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // The branches are checked in order, so primary wins over landscape. In landscape while busy,
    // the control card gets surfaceContainerHigh, while the other cards get surface.
    val background = when {
        primary && !busy -> colors.primary
        primary -> colors.surfaceContainerHigh
        landscape -> colors.surface
        else -> colors.background
    }
    // A busy card without progress is dimmed with onSurfaceVariant, while the card showing
    // progress keeps onSurface so its message stays readable.
    val foreground = when {
        primary && !busy -> colors.onPrimary
        busy && progress == null -> colors.onSurfaceVariant
        else -> colors.onSurface
    }
    // Clicks are disabled whenever busy, including on the card that is showing progress, so
    // repeated taps during loading are ignored.
    Surface(
        modifier = modifier
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick)
            .testTag(tag),
        shape = MaterialTheme.shapes.small,
        color = background,
        contentColor = foreground,
    ) {
        if (landscape) {
            Column(
                modifier = Modifier
                    .heightIn(min = 88.dp)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In landscape the spinner takes the place of the leading icon rather than adding
                // a trailing element.
                if (progress != null) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    OverviewIcon(icon)
                }
                Text(title, style = MaterialTheme.typography.titleMedium)
                // The progress message replaces the summary, so the card's height does not grow
                // while loading.
                Text(progress ?: summary, style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .padding(
                        horizontal = 14.dp,
                        vertical = 10.dp,
                    ),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OverviewIcon(icon)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(title, style = MaterialTheme.typography.titleMedium)
                    Text(progress ?: summary, style = MaterialTheme.typography.bodyMedium)
                }
                // A trailing spinner appears when progress is set. Otherwise the arrow shows only
                // while idle, so other busy cards show no trailing element.
                if (progress != null) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else if (!busy) {
                    OverviewIcon(R.drawable.ic_ov_arrow_forward)
                }
            }
        }
    }
}
