/*
 * Gives TV screens a D-pad-friendly button. TvSurface tracks its own focus and derives its colors,
 * scale and border from that flag. Focus changes flow through onFocusChanged into the remembered
 * state, which recomposes the Box. The optional FocusRequester lets a caller move focus onto the
 * block.
 */
package com.ixsato.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Focusable, clickable block for TV navigation.
 *
 * The content lambda receives the content color that fits the current fill.
 */
@Composable
fun TvSurface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    focusRequester: FocusRequester? = null,
    content: @Composable BoxScope.(Color) -> Unit,
) {
    // Written only by onFocusChanged, so it mirrors the focus the Box's clickable target actually
    // holds.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(22.dp)

    // Resting blocks use the card fill; focused or selected ones switch to the accent fill.
    val fill = if (focused || primary) accent else card
    // Switches together with fill and is the color handed to content.
    val onFill = if (focused || primary) ink else paper

    // Scale precedes clip and background, so the whole block grows 6% on focus. focusRequester and
    // onFocusChanged sit before clickable so they attach to the focus target it creates.
    // indication = null drops the ripple, leaving scale and colors as the only feedback. padding
    // comes last, so it insets the content inside the border.
    Box(
        modifier = modifier
            .scale(if (focused) 1.06f else 1f)
            .clip(shape)
            .background(fill)
            .border(if (focused) 4.dp else 2.dp, if (focused) paper else accent.copy(alpha = 0.55f), shape)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 22.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        content(onFill)
    }
}
