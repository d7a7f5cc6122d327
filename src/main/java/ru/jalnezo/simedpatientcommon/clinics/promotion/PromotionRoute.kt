package ru.jalnezo.simedpatientcommon.clinics.promotion

import kotlinx.serialization.Serializable

/**
 * The page of the promotion picked in PromotionsList (PromotionViewModel.selectedPromotion).
 */
@Serializable
object PromotionRoute
