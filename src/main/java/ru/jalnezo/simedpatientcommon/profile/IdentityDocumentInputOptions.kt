/*
 * Groups the per-field settings for entering an identity document: which fields are required,
 * optional lengths, display masks, input validators, placeholders and keyboard options, with
 * defaults that require only the number.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Each validator takes the entered text and returns a String; the defaults return it unchanged,
 * except the issue date, which uses numericInputFilter(8).
 */
data class IdentityDocumentInputOptions(
    val serialRequired: Boolean = false,
    val numberRequired: Boolean = true,
    val issuedByRequired: Boolean = false,
    val serialLength: Int? = null,
    val numberLength: Int? = null,
    val issuedByLength: Int? = null,
    val issuerCodeLength: Int? = null,
    val serialMask: VisualTransformation = VisualTransformation.None,
    val numberMask: VisualTransformation = VisualTransformation.None,
    val serialValidator: (String) -> String = { it },
    val numberValidator: (String) -> String = { it },
    val issuedDateValidator: (String) -> String = numericInputFilter(8),
    val issuerCodeValidator: (String) -> String = { it },
    val serialPlaceholder: @Composable () -> Unit = {},
    val numberPlaceholder: @Composable () -> Unit = {},
    val serialKeyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    val numberKeyboardOptions: KeyboardOptions = KeyboardOptions.Default,
)
