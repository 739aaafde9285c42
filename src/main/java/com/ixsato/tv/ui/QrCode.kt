/*
 * Draws a text as a QR code that a phone can scan off the TV: zxing encodes the matrix with its
 * four-module quiet margin, and each dark module is an ink square on a light paper square.
 */
package com.ixsato.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.floor

/** The QR code of [text], 220 dp square. */
@Composable
fun QrCode(text: String) {
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(Modifier.size(220.dp).background(paper)) {
        // Whole pixels per module keep the edges sharp; what is left over stays paper.
        val cell = floor(size.minDimension / matrix.width)
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) drawRect(ink, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
