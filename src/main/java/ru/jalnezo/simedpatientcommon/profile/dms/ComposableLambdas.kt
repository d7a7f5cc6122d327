/*
 * Provides identity helpers that hand back the composable lambda they receive, typed for no
 * arguments, for a receiver, and for a nullable ImageBitmap argument.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap

/*
 * What the decompiled ComposableSingletonsDMSEditKt names its lambdas' holders with: each gives
 * back the composable lambda it is handed, held once in its singleton field.
 */

internal fun composableLambdaInstance(block: @Composable () -> Unit): @Composable () -> Unit = block

/**
 * Keeps the receiver type T, so the result is called as an extension on T.
 */
internal fun <T> composableLambdaInstance(block: @Composable T.() -> Unit): @Composable T.() -> Unit = block

internal fun composableLambdaInstanceNullable2(block: @Composable (ImageBitmap?) -> Unit): @Composable (ImageBitmap?) -> Unit = block
