/*
 * Shows a horizontal row of promotion tiles whose data lives in a PromotionViewModel scoped to the
 * hosting activity. PromotionsList collects the view model's promotions, reads a cell-type setting
 * once and sizes each tile so three fit across the screen. Each PromotionItem gets the same
 * activity-scoped view model. If a promotion has no banner image, the item calls getPromotion with
 * its id, shows a shimmer and ignores taps. A tap first stores the promotion as selected in the
 * view model, then calls the caller's callback.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2 as SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

@Composable
private fun PromotionItem(
    promotion: Promotion,
    viewType: Int,
    width: Dp = 120.dp,
    onClick: (promotion: Promotion) -> Unit,
) {
    // The cast throws ClassCastException if the composition's context is not a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    // Scoping to the activity gives the same instance that PromotionsList uses, so both share one
    // set of promotions.
    val viewModel = viewModel<PromotionViewModel>(viewModelStoreOwner = activity)
    // Banner not loaded yet: request the full promotion
    LaunchedEffect(promotion.id) {
        // The effect is keyed only on the id, so it is not relaunched when bannerImage is later
        // filled in.
        if (promotion.bannerImage == null)
            viewModel.getPromotion(promotion.id)
    }
    // A viewType of 2 gives circular tiles with centred text. Any other value gives rounded
    // rectangles with text at the bottom start.
    val shape = if (viewType == 2) CircleShape else RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))
    // The grey fill is drawn in the tile's shape before clipping and stays visible behind the
    // shimmer until an image arrives.
    Box(
        modifier = Modifier
            .size(width)
            .background(Color(0xFFEEEEEE), shape)
            .clip(shape)
            .then(
                if (promotion.bannerImage == null) Modifier.shimmerEffect() else Modifier
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {
                    if (promotion.bannerImage != null) {
                        // Taps are ignored until bannerImage is set, and indication is null, so
                        // there is no ripple either way.
                        onClick(promotion)
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Visibility depends on decodedBitmap, not bannerImage, and the non-null assertion inside
        // relies on this check.
        AnimatedVisibility(
            visible = promotion.decodedBitmap != null,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = promotion.decodedBitmap!!,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // The 10% black overlay and white text are drawn only for a non-empty bannerText,
                // darkening the image under the caption.
                if (!promotion.bannerText.isNullOrEmpty()) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.1f))
                    )
                    Text(
                        text = promotion.bannerText,
                        modifier = Modifier
                            .wrapContentSize()
                            .padding(5.dp)
                            .then(
                                if (viewType == 2) Modifier else Modifier.align(Alignment.BottomStart)
                            ),
                        color = Color.White,
                        textAlign = if (viewType == 2) TextAlign.Center else TextAlign.Left,
                    )
                }
            }
        }
    }
}

@Composable
fun PromotionsList(onShowPromotion: (promotion: Promotion) -> Unit) {
    val configuration = LocalConfiguration.current
    val activity = LocalContext.current as ComponentActivity
    val viewModel = viewModel<PromotionViewModel>(viewModelStoreOwner = activity)
    // Each new list emitted by the view model recomposes the row.
    val promotions by viewModel.promotions.collectAsState()
    // It is remembered without keys, so the setting is read once while this composable stays in
    // the composition, with 1 passed as the default.
    val viewType = remember {
        SettingsManager.getIntOption(
            activity,
            DataPathDefault.clinicIdLoadFromXml(activity),
            SettingType.BannerLinearListCellType,
            1
        )
    }
    // The whole row, including its padding, stays hidden while the list is empty.
    AnimatedVisibility(visible = promotions.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
        ) {
            // Items are addressed by index with no stable keys.
            items(promotions.size) { index ->
                val promotion = promotions[index]
                // The 60 subtracted covers two 15dp edge paddings and two 15dp gaps between three
                // tiles. On a 360dp screen: (360 - 60) / 3 + 0.25 = 100.25dp.
                PromotionItem(
                    promotion = promotion,
                    viewType = viewType,
                    width = ((configuration.screenWidthDp - 60) / 3.toFloat() + 0.25f).dp,
                    onClick = { viewModel.setSelectedPromotion(it); onShowPromotion(it) },
                )
            }
        }
    }
}
