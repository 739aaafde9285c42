/*
 * The app's palette, shared by every screen and TvSurface: dark ink behind everything, light paper
 * text, an accent that reads on ink and carries ink text, a card fill set apart from ink, and a
 * muted grey for secondary text.
 */
package com.ixsato.tv.ui

import androidx.compose.ui.graphics.Color

/** Screen background, and the text on an accent fill. */
val ink = Color(0xFF0E1421)

/** Main text on ink and on cards. */
val paper = Color(0xFFF3F5F9)

/** Focused and selected fills, highlights and error lines. */
val accent = Color(0xFF37D3A4)

/** Resting fill of a TvSurface. */
val card = Color(0xFF222C3F)

/** Secondary text on ink. */
val muted = Color(0xFF9AA4B5)
