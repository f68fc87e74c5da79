/*
 * Checks through a Compose test rule that BaseHtmlText draws the given text, reports its layout,
 * and lays clickable boxes over "url" annotations. The tests expect one box per wrapped line, each
 * described as a link and routed to the click callback or, without one, to the URI handler in
 * scope. Every test first calls show, which sets the content and captures the layout into a field
 * that later assertions read, so show must run before that field is touched.
 */
package de.belravia.compose.htmltext.core

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withAnnotation
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class BaseHtmlTextTest {
    @get:Rule
    val rule = createComposeRule()

    private val link = "a link that is long enough to wrap"
    private val url = "https://example.org/a"
    /**
     * The "note" annotation carries a URL too, so the tests can show that only the "url" tag turns
     * into a clickable box.
     */
    private val html = buildAnnotatedString {
        append("Read ")
        withAnnotation("url", url) { append(link) }
        append(" or ")
        withAnnotation("note", "https://example.org/b") { append("other") }
    }
    /**
     * Collects every URI the provided handler is asked to open, so a test can tell whether a click
     * went to the callback or to the handler.
     */
    private val opened = mutableListOf<String>()
    private val handler = object : UriHandler {
        override fun openUri(uri: String) {
            opened += uri
        }
    }
    /**
     * Assigned by the layout callback passed to BaseHtmlText, and so only readable after show has
     * composed the content.
     */
    private lateinit var layout: TextLayoutResult

    // Shows the string as a host does, with a URI handler of its own that records what it opens.
    private fun show(
        string: AnnotatedString = html,
        modifier: Modifier = Modifier.width(120.dp),
        linkBoxModifier: (String, String) -> Modifier = { _, _ -> Modifier },
        onUriClick: ((String) -> Unit)? = null
    ) = rule.setContent {
        // Provides the recording handler, which gives a link without onUriClick an observable
        // place to go.
        CompositionLocalProvider(LocalUriHandler provides handler) {
            BaseHtmlText(modifier, string, linkBoxModifier, { layout = it }, onUriClick) { mod, onLayout ->
                BasicText(string, mod, onTextLayout = onLayout)
            }
        }
    }

    @Test
    fun rendersTextWithModifierAndReportsLayout() {
        show(modifier = Modifier.testTag("text"))
        rule.onNodeWithTag("text", useUnmergedTree = true).assertExists()
        assertEquals(html.text, layout.layoutInput.text.text)
    }

    @Test
    fun urlLinkGetsOneClickableBoxPerLine() {
        val clicked = mutableListOf<String>()
        show(onUriClick = { clicked += it })
        val start = html.text.indexOf(link)
        // Counts the lines from the link's first to its last character; at a width of 120 dp the
        // assertion below requires at least two.
        val lines = layout.getLineForOffset(start + link.length - 1) - layout.getLineForOffset(start) + 1
        assertTrue("the link does not wrap", lines > 1)
        // The "note" annotation gets no box, so the link's boxes are all that can be clicked.
        val boxes = rule.onAllNodes(hasClickAction()).assertCountEquals(lines)
        // Clicking the first and the last box shows that both parts of a wrapped link give the
        // same URL, while the handler stays untouched.
        boxes[0].performClick()
        boxes[lines - 1].performClick()
        assertEquals(listOf(url, url), clicked)
        assertEquals(emptyList<String>(), opened)
    }

    @Test
    fun withoutCallbackOpensThroughPlatformUriHandler() {
        show()
        rule.onAllNodes(hasClickAction())[0].performClick()
        assertEquals(listOf(url), opened)
    }

    @Test
    fun rootDescribesPlainTextAndBoxesDescribeLinks() {
        show()
        // The root node carries the whole plain text as its content description, while each box is
        // described as "Link: " plus its text.
        rule.onNodeWithContentDescription(html.text).assertExists()
        rule.onAllNodes(hasClickAction())[0].assert(hasContentDescription("Link: $link"))
    }

    @Test
    fun linkBoxModifierGetsLinkTextAndUrl() {
        val seen = mutableSetOf<Pair<String, String>>()
        show(linkBoxModifier = { text, url -> seen += text to url; Modifier.testTag(url) })
        rule.onAllNodesWithTag(url)[0].assert(hasClickAction())
        assertEquals(setOf(link to url), seen)
    }

    @Test
    fun emptyLinkGetsNoBox() {
        // An annotation from 0 to 0 covers no characters, so no box at all is expected.
        show(buildAnnotatedString { append("plain"); addStringAnnotation("url", url, 0, 0) })
        rule.onAllNodes(hasClickAction()).assertCountEquals(0)
    }

    @Test
    fun linkAtLeftEdgeIsShiftedToOneDp() {
        show(buildAnnotatedString { withAnnotation("url", url) { append("edge") } })
        // The link starts the text and would sit at x 0, yet the test expects its box to begin at
        // 1 dp.
        rule.onNodeWithContentDescription("Link: edge").assertLeftPositionInRootIsEqualTo(1.dp)
    }
}
