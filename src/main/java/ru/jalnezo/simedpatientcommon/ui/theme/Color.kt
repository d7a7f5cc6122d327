package ru.jalnezo.simedpatientcommon.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The brand colour, R.color.colorPrimary, for code that draws without reading resources (icon
 * tints). Keep the two equal.
 */
val PrimaryColor = Color(0xFF2A8C82)
