/*
 * Turns a character range into one pixel box per line it touches, clipping the range to each line
 * and bounding the path of what remains.
 */
package de.belravia.compose.htmltext.core

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult

/**
 * Computes the rectangles, in the layout's pixels, covered by the characters from [start] until
 * [end] of the laid-out text: one per line that the range spans. An empty range gives none.
 */
internal fun computeLinkRects(layoutResult: TextLayoutResult, start: Int, end: Int): List<Rect> {
    if (start >= end) return emptyList()
    // Uses end - 1, the last included character, so a range ending exactly at a line's end does
    // not reach into the next line.
    val lines = layoutResult.getLineForOffset(start)..layoutResult.getLineForOffset(end - 1)
    return lines.mapNotNull { line ->
        val from = maxOf(start, layoutResult.getLineStart(line))
        // The space that a line wraps at is left out, so the box covers only visible link text.
        val until = minOf(end, layoutResult.getLineEnd(line, visibleEnd = true))
        if (from < until) layoutResult.getPathForRange(from, until).getBounds() else null
    }
}
