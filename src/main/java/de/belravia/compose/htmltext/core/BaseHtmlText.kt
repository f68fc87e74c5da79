package de.belravia.compose.htmltext.core

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp

/**
 * A composable that displays HTML content with support for clickable links.
 *
 * It uses the [text] composable to render the text, and it displays a clickable box on top of
 * each link. The [linkBoxModifier] parameter can be used to customize the appearance of
 * the clickable boxes.
 *
 * @param text A composable function that renders the text with the given modifier and a callback
 * to get the [TextLayoutResult].
 *
 * @param annotatedString The [AnnotatedString] to be displayed.
 *
 * @param modifier The modifier to be applied to the rendered text.
 *
 * @param linkBoxModifier A function that takes the text of a link and its URL and returns a
 * [Modifier] to be applied to its clickable box.
 *
 * @param onTextLayout A callback that is invoked when the text layout is determined.
 *
 * @param onUriClick An optional custom callback for URI clicks. If provided, this will be called
 * instead of the default platform URI handler.
 */
@Composable
fun BaseHtmlText(
    modifier: Modifier = Modifier,
    annotatedString: AnnotatedString,
    linkBoxModifier: (String, String) -> Modifier = { _, _ -> Modifier },
    onTextLayout: (TextLayoutResult) -> Unit = {},
    onUriClick: ((String) -> Unit)? = null,
    text: @Composable (Modifier, (TextLayoutResult) -> Unit) -> Unit
) {
    // Only annotations tagged "url" become clickable; they are recomputed only when the string
    // changes.
    val urlAnns = remember(annotatedString) { annotatedString.getStringAnnotations("url", 0, annotatedString.length) }

    val layoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    val uriHandler = LocalUriHandler.current

    Box(
        modifier = Modifier.semantics(
            mergeDescendants = !isIOS()
        ) {
            // Only the plain text is announced, without markup, and only when descendants are
            // merged (not on iOS).
            contentDescription = annotatedString.text
        }
    ) {
        // The text itself is hidden from accessibility; the root Box describes the whole content.
        text(
            modifier.semantics {
                // On iOS the text stays visible to accessibility because the root Box does not
                // merge descendants there.
                if (!isIOS()) {
                    hideFromAccessibility()
                }
            }
        ) { result ->
            layoutResultState.value = result
            onTextLayout(result)
        }

        val layoutResult = layoutResultState.value
        // Nothing is overlaid until the first layout arrives; the state write in the layout
        // callback recomposes this Box, which then adds the link boxes.
        if (layoutResult == null) return@Box

        urlAnns.forEach { ann ->
            val bounds = remember(layoutResult, ann) { computeLinkRects(layoutResult, ann.start, ann.end) }

            // A link wrapped over several lines yields one rect per line, and each rect gets its
            // own clickable box with the same URL.
            bounds.forEach { r ->
                val linkText = annotatedString.text.substring(ann.start, ann.end)
                val boxModifier = linkBoxModifier(linkText, ann.item)

                // Rects touching or left of the start edge are placed at 1.dp instead, so a link
                // at x = 0 gets its box shifted one dp right.
                val leftDp = with(density) { r.left.toDp() }.let { dp -> if (dp <= 0.dp) 1.dp else dp }
                val topDp = with(density) { r.top.toDp() }
                val widthDp = with(density) { r.width.toDp() }
                val heightDp = with(density) { r.height.toDp() }

                Box(
                    modifier = boxModifier
                        .offset(leftDp, topDp)
                        .size(widthDp, heightDp)
                        .semantics {
                            contentDescription = "Link: $linkText"
                        }
                        .clickable {
                            // A supplied callback fully replaces the platform URI handler.
                            if (onUriClick != null) {
                                onUriClick(ann.item)
                            } else {
                                uriHandler.openUri(ann.item)
                            }
                        }
                )
            }
        }
    }
}
