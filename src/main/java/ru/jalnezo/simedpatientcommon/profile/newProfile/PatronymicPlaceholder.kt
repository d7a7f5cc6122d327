/*
 * Shows the localized patronymic label through the shared PlaceholderText composable, for use as a
 * form field placeholder.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

@Composable
fun PatronymicPlaceholder() {
    PlaceholderText(stringResource(R.string.patronimyc))
}
