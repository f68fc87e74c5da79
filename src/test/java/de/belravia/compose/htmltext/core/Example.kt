/*
 * A runnable desktop demo that builds an annotated string with "url" annotations and shows it
 * through BaseHtmlText, whose click callback prints the URL instead of opening it. The 240 dp
 * width is narrow enough that the first link wraps.
 */
package de.belravia.compose.htmltext.core

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/**
 * Opens a window with two links, the first wide enough to wrap; a click on a link prints its URL.
 */
fun main() = application {
    // Each pushStringAnnotation is closed by pop before the plain " and " text, otherwise that
    // text would count as part of the link.
    val html = buildAnnotatedString {
        append("Compose text with links: ")
        pushStringAnnotation("url", "https://example.org/wrapped")
        append("this link wraps onto a second line")
        pop()
        append(" and ")
        pushStringAnnotation("url", "https://example.org/short")
        append("a short one")
        pop()
    }
    Window(onCloseRequest = ::exitApplication, title = "HtmlText example") {
        BaseHtmlText(
            modifier = Modifier.width(240.dp),
            annotatedString = html,
            onUriClick = { println("open $it") }
        ) { modifier, onTextLayout ->
            BasicText(html, modifier, onTextLayout = onTextLayout)
        }
    }
}
