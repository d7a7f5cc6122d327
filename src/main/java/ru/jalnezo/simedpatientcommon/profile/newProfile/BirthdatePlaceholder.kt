/*
 * Shows the localized birthdate label through the shared PlaceholderText composable, for use as a
 * field placeholder.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

@Composable
fun BirthdatePlaceholder() {
    PlaceholderText(stringResource(R.string.birthdate))
}
