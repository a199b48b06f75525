package com.dalratec.overmobile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowLooper

// Reads and taps a Compose screen through its semantics tree, as a user (or TalkBack) sees it.

internal fun Activity.semanticsNodes(): List<SemanticsNode> {
    ShadowLooper.idleMainLooper()
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    fun walk(view: View) {
        (view as? ViewRootForTest)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::walk)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    // Every window of the app, so dialogs (their own windows) are read as well.
    val windows = WindowManagerGlobal.getInstance()
    windows.viewRootNames.mapNotNull(windows::getRootView).ifEmpty { listOf(window.decorView) }.forEach(::walk)
    return nodes
}

internal fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

internal fun Activity.composedTexts(): List<String> =
    semanticsNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Taps the clickable node that shows [label] (its own text or a child's); a disabled one takes no tap. */
internal fun Activity.click(label: String) {
    val node = semanticsNodes().last { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null && label in node.texts()
    }
    if (node.config.getOrNull(SemanticsProperties.Disabled) == null) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }
    ShadowLooper.idleMainLooper()
}
