package de.belravia.compose.htmltext.core

/**
 * Whether the code runs on iOS, where the root Box does not merge its descendants and the text
 * stays visible to accessibility. This build targets the JVM desktop, so it is never iOS.
 */
internal fun isIOS(): Boolean = false
