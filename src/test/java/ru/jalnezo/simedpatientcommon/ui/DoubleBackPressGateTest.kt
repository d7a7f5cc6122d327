/*
 * Drives the back-press gate with explicit millisecond timestamps. A second press at most 2000 ms
 * after the first exits, and 2000 exactly counts. An exit or a late press only starts a new wait.
 */
package ru.jalnezo.simedpatientcommon.ui

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DoubleBackPressGateTest {

    @Test
    fun secondPressWithinTwoSecondsExits() {
        val gate = DoubleBackPressGate()
        assertFalse(gate.onBackPressed(10_000))
        assertTrue(gate.onBackPressed(12_000))
        // The exit used up the first press, so the next one waits again.
        assertFalse(gate.onBackPressed(12_500))
        // Too late: it only starts a new wait, which the following press confirms.
        assertFalse(gate.onBackPressed(15_000))
        assertTrue(gate.onBackPressed(16_000))
    }
}
