/*
 * Shows the identity document banner with texts from string resources. It uses ClosableBanner when
 * compact and Banner otherwise, and in both cases the accept action opens identity document
 * editing.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.Banner
import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun IdentityDocumentBanner(
    onNavigateToEditIdentityDoc: () -> Unit,
    onClose: (Boolean) -> Unit,
    compact: Boolean = false,
) {
    if (compact) {
        ClosableBanner(
            title = stringResource(R.string.identity_doc_banner_header),
            message = stringResource(R.string.identity_doc_banner_text),
            buttonText = stringResource(R.string.identity_doc_banner_btn_text),
            onClose = onClose,
            onAccept = onNavigateToEditIdentityDoc
        )
    } else {
        Banner(
            title = stringResource(R.string.identity_doc_banner_header),
            message = stringResource(R.string.identity_doc_banner_text),
            buttonText = stringResource(R.string.identity_doc_banner_btn_text),
            onClose = { onClose(false) },
            onAccept = onNavigateToEditIdentityDoc
        )
    }
}
