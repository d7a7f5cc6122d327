/*
 * Holds three composable lambdas that each show a fixed Russian placeholder through
 * PlaceholderText. As object properties they are created once, so every composition reuses the
 * same lambda instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

// Placeholder texts used by the fields of AddProblemDialog
internal object ComposableSingletonsAddProblemDialog {
  internal val problemCategoryPlaceholder: @Composable () -> Unit = {
      PlaceholderText("Выберите категорию обращения")
  }
  
  internal val problemSubjectPlaceholder: @Composable () -> Unit = {
      PlaceholderText("Тема обращения")
  }
  
  /**
   * This is the only placeholder that passes an explicit second argument, false.
   */
  internal val problemDetailsPlaceholder: @Composable () -> Unit = {
      PlaceholderText("Информация, которая поможет нам решить вашу проблему", false)
  }
  
}
