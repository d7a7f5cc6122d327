package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

private val lambda1: @Composable () -> Unit = {
    PlaceholderText("серия документа")
}

private val lambda2: @Composable () -> Unit = {
    PlaceholderText("номер документа")
}

/**
 * Format samples stand in for typed values, for example a series as two two-digit groups and a
 * number as six digits.
 */
private val lambda3: @Composable () -> Unit = {
    PlaceholderText("12 34")
}

private val lambda4: @Composable () -> Unit = {
    PlaceholderText("123456")
}

/**
 * Date hint in day, month, year order.
 */
private val lambda5: @Composable () -> Unit = {
    PlaceholderText("дд.мм.гггг")
}

private val lambda6: @Composable () -> Unit = {
    PlaceholderText("123-456")
}

private val lambda7: @Composable () -> Unit = {
    PlaceholderText("123-456-789 01")
}
