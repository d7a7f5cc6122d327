/*
 * Turns plain text into an AnnotatedString with clickable URL annotations. The platform Linkify
 * finds the addresses in a SpannableString copy of the text, and each URLSpan it adds is carried
 * over to the same character range of the Compose string.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import ru.jalnezo.simedpatientcommon.R

/**
 * Text whose web addresses, e-mail addresses and phone numbers are underlined links: a tap opens
 * the browser, the mail app or the dialer. Text beyond [maxLines] is cut with an ellipsis.
 */
@Composable
fun LinkifyText(
    text: String,
    maxLines: Int = Int.MAX_VALUE
) {
    val linkColor = colorResource(id = R.color.colorLink)
    // Keyed by the text and the colour, so the link search runs again only when either changes,
    // not on every recomposition.
    val linkedText = remember(text, linkColor) { linkify(text, linkColor) }

    Text(
        linkedText,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Finds the links the way TextView's autoLink does (Linkify gives each a tel:, mailto: or http
 * URL) and marks them as URL links, which Text opens through the platform's UriHandler.
 */
private fun linkify(text: String, linkColor: Color): AnnotatedString {
    val spannable = SpannableString(text)
    // Linkify writes URLSpans into the spannable. Text with no matches gets no spans and comes out
    // as plain text.
    Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
    val linkStyles = TextLinkStyles(
        style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)
    )

    return buildAnnotatedString {
        // The original text is appended unchanged, so the span offsets taken from the spannable
        // apply to the annotated string one to one.
        append(text)
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
            addLink(
                LinkAnnotation.Url(span.url, linkStyles),
                spannable.getSpanStart(span),
                spannable.getSpanEnd(span)
            )
        }
    }
}
