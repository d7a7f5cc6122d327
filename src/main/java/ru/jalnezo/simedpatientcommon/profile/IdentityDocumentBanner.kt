/*
 * Draws a full-width prompt card for filling in the identity document, with a close button over
 * its top-right corner. A Box stacks two children. The first is a Column holding a header, body
 * text and a SecondaryButton that calls onUpdate. The second is an IconButton aligned to TopEnd
 * that calls onClose. The Column's first padding is applied before its background, so the coloured
 * card starts 8 dp below the top and 8 dp in from the end. The 24 dp close button therefore
 * overhangs the card's corner.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Draws the close glyph in black on a white disc with a hairline black outline.
 * RoundedCornerShape(50) is a 50 percent corner radius, so both the border and the background are
 * full circles. The icon has no content description.
 */
private val bannerCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_close_24),
        contentDescription = null,
        modifier = Modifier
            .border(
                Dp.Hairline,
                Color.Black,
                RoundedCornerShape(50)
            )
            .background(Color.White, RoundedCornerShape(50)),
        tint = Color.Black
    )
}

/**
 * Баннер профиля: предложение заполнить документ, удостоверяющий личность. The close icon sits on
 * the banner's corner.
 */
@Composable
fun IdentityDocumentBanner(onClose: () -> Unit, onUpdate: () -> Unit) {
    // The Box has no size of its own beyond full width, so its height comes from the Column, and
    // the button may overlap it.
    Box(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .padding(top = 8.dp, end = 8.dp)
                .fillMaxWidth()
                .background(colorResource(R.color.colorPrimary), RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(stringResource(R.string.identity_doc_banner_header), color = Color.White, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.identity_doc_banner_text), color = Color.White)
            SecondaryButton(stringResource(R.string.identity_doc_banner_btn_text), onClick = onUpdate)
        }
        // Declared after the Column, so it is drawn on top of the card where the two overlap.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp),
            content = bannerCloseIcon
        )
    }
}
