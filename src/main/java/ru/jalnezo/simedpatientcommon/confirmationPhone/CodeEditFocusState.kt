/*
 * Reports, on each call, whether the window currently has focus, as a Boolean supplier.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import androidx.compose.ui.platform.WindowInfo

private class CodeEditFocusState(
    private val windowInfo: WindowInfo,
) : () -> Boolean {
    override fun invoke(): Boolean = windowInfo.isWindowFocused
}
