/*
 * Shared Compose building blocks for the app's screens: a dark or light Material theme, a
 * scrolling form container, a brand header bar and small icon helpers. MobileForm and BrandBar are
 * built from the helpers further down. IconLabel supplies both the back button's content and the
 * logout label. Nothing here holds state except the scroll position that MobileForm remembers.
 */
package com.dalratec.overmobile.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalratec.overmobile.R

/** The app's Material theme; every screen is drawn inside it. */
@Composable
fun OvermobileTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Uses Material's stock dark or light scheme with no custom colours, and typography and shapes
    // stay at their defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

/** A scrolling, width-limited column for the plain form screens (login, phone share). */
@Composable
fun MobileForm(content: @Composable ColumnScope.() -> Unit) {
    // The insets come before verticalScroll, so content scrolls inside the area left by the system
    // bars and the keyboard instead of passing under them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column at 600 dp and fillMaxWidth then stretches it up to that cap. On
        // a wider screen, TopCenter centres the capped column horizontally.
        Column(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/** The app's name with its mark; a back button before it and an action after it when given. */
@Composable
fun BrandBar(onBack: (() -> Unit)? = null, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no onBack no button is drawn, so the mark starts at the left edge.
        if (onBack != null) {
            TextButton(onClick = onBack) { IconLabel(R.drawable.ic_ov_arrow_back, "돌아가기") }
        }
        BrandMark(R.drawable.ic_launcher_foreground, Modifier.size(32.dp))
        // weight(1f) gives the title all the width left over, which pushes trailing to the right
        // end.
        Text(
            stringResource(R.string.app_name),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        trailing?.invoke()
    }
}

/**
 * Decorative image with no content description; its size comes only from the caller's modifier.
 */
@Composable
fun BrandMark(iconRes: Int, modifier: Modifier = Modifier) {
    Image(painterResource(iconRes), contentDescription = null, modifier = modifier)
}

/** A product icon on a tinted tile, above a screen's title. */
@Composable
fun OverviewMark(iconRes: Int) {
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        // padding is applied before size, so a 32 dp icon sits inside a 12 dp inset, giving a 56
        // dp square tile.
        Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.padding(12.dp).size(32.dp))
    }
}

@Composable
fun OverviewIcon(iconRes: Int) {
    // The same icon treatment as OverviewMark but bare and 24 dp; PcCard shows it as the
    // placeholder when there is no preview.
    Icon(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
}

/** A button's content: a small icon and its label. */
@Composable
fun IconLabel(resId: Int, label: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description, so the label text alone names the button, both for
        // accessibility and for tests that click by text.
        Icon(painterResource(resId), contentDescription = null, modifier = Modifier.size(18.dp))
        Text(label)
    }
}

/** The logout button's label. */
@Composable
fun LogoutButtonLabel() {
    IconLabel(R.drawable.ic_ov_power, "로그아웃")
}
