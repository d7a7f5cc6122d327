/*
 * Layout building blocks shared by the app's screens: Page is the root column, Header the title
 * row placed inside it, PageHeader the title for screens laid out without a Page, and ListBorder
 * the divider under a fixed top block. Page and PageHeader both read PagePadding, so a title's
 * start margin is the same whether or not it sits in a Page.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Used by both Page and PageHeader, so changing it moves every screen's side margins together.
 */
private val PagePadding = 15.dp
/**
 * Header's height floor when the caller passes no headerHeight.
 */
private val HeaderMinHeight = 56.dp

/**
 * A screen's root: a white column over the whole screen with the standard 15dp side margins, so
 * the headers and forms inside need none of their own. The caller's modifier is chained inside the
 * margins, so a verticalScroll or extra padding applies to the content area.
 */
@Composable
fun Page(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit
) {
    // The background comes before the padding in the chain, so the white also covers the 15dp
    // margins and not only the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.colorWhite))
            .padding(horizontal = PagePadding)
            .then(modifier),
        verticalArrangement = verticalArrangement,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * A page's title row inside a [Page]: the title on the left, buttons pushed to the right. It is at
 * least [headerHeight] tall (56dp when null) and grows with taller content; [alignment] places the
 * children vertically.
 */
@Composable
fun Header(
    headerHeight: Dp? = null,
    alignment: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable RowScope.() -> Unit
) {
    // heightIn sets only a minimum, so taller content grows the row; with SpaceBetween a lone
    // child stays at the start and two children go to the two ends.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = headerHeight ?: HeaderMinHeight),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = alignment,
        content = content
    )
}

/**
 * The title of a screen that is not wrapped in a [Page], so it brings the page's start margin
 * itself (TextH1 already keeps the end one).
 */
@Composable
fun PageHeader(title: String) {
    TextH1(title, modifier = Modifier.padding(start = PagePadding))
}

/**
 * The line between a page's fixed top block and the list under it.
 */
@Composable
fun ListBorder() {
    HorizontalDivider(
        thickness = 1.dp,
        color = colorResource(id = R.color.colorBorder)
    )
}
