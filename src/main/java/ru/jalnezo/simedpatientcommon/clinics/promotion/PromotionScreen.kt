/*
 * Registers the promotion page in the navigation graph and adds a NavController helper that opens
 * it. The route carries no arguments: the page reads the promotion from the activity-scoped
 * PromotionViewModel, so selectedPromotion must be set before navigating. For each new promotion
 * id, the page reports a view, then loads each material separately and shows it as HTML text. The
 * button asks for a user, fills the activity-scoped ReceptionRecordViewModel with the promotion,
 * reports the record statistic and then calls onChooseRecordClick.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import android.text.Html
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.PromotionContentItem
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.StatisticPromotion
import ru.jalnezo.simedpatientcommon.clinics.service.GoBackButton
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.taxCerts.animatedTransitionComposable
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Passes nothing to the page. The promotion shown is whatever PromotionViewModel.selectedPromotion
 * holds.
 */
fun NavController.navigateToPromotionView(navOptions: NavOptions? = null) {
    navigate(PromotionRoute, navOptions)
}

/**
 * The page of the selected promotion: banner, text, its materials and a button that starts a
 * record from the promotion.
 */
fun NavGraphBuilder.PromotionScreen(
    onBackClick: () -> Unit,
    onChooseRecordClick: () -> Unit,
) {
    animatedTransitionComposable<PromotionRoute> {
        // The page must be hosted in a ComponentActivity, or this cast throws ClassCastException.
        val activity = LocalContext.current as ComponentActivity
        // Keyed to the activity, so these are the same instances as on other screens that call
        // viewModel(activity).
        val promotionModel: PromotionViewModel = viewModel(activity)
        val recordModel: ReceptionRecordViewModel = viewModel(activity)
        val selectUserModel: SelectUserViewModel = viewModel(activity)
        // Collected as state, so the page recomposes when the list updates and can pick up a newer
        // copy of the selected promotion.
        val promotions by promotionModel.promotions.collectAsState()
        // The list entry is newer than the selection when the banner arrived after the tap.
        val promotion = promotionModel.selectedPromotion?.let { selected ->
            promotions.firstOrNull { it.id == selected.id } ?: selected
        }
        // remember keeps the loaded materials across recompositions. The effect below refills it.
        val items = remember { mutableStateListOf<PromotionContentItem>() }

        // Keyed on the id alone, so a newer copy of the same promotion neither reloads the
        // materials nor reports a second view.
        LaunchedEffect(promotion?.id) {
            // Clearing first drops the previous promotion's materials. With no promotion selected,
            // the list stays empty.
            items.clear()
            promotion ?: return@LaunchedEffect
            StatisticPromotion(activity).startHttpPromotionShow(activity, promotion.medorgId, promotion.id)
            // One request per material. Results are appended as their callbacks fire, so they show
            // in completion order; null results are dropped. A promotion with null contentItems
            // shows no materials.
            promotion.contentItems?.forEach { item ->
                promotionModel.startHttpLoaderOneItem(activity, promotion.medorgId, item.promoContId,
                    object : OnSimpleProcessingChangesListener<PromotionContentItem>() {
                        override fun onPostExecute(result: PromotionContentItem?) {
                            result?.let { items.add(it) }
                        }
                    })
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Reached when nothing is selected. Only a notice and the back button are shown.
            if (promotion == null) {
                Text(text = "Акция не выбрана", modifier = Modifier.padding(20.dp))
            } else {
                // The banner appears only once decodedBitmap has been filled.
                promotion.decodedBitmap?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth
                    )
                }
                // Falls back from title to bannerText to an empty string. Example: a null title
                // with a banner text shows the banner text as the heading.
                Text(
                    text = promotion.title ?: promotion.bannerText ?: "",
                    modifier = Modifier.padding(horizontal = 20.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                promotion.description?.let {
                    Text(text = it, modifier = Modifier.padding(horizontal = 20.dp))
                }
                // Html.fromHtml returns a Spanned, which a platform TextView displays with its
                // styling. Each material uses content, then text, then an empty string.
                items.forEach { item ->
                    AndroidView(
                        factory = { ctx -> TextView(ctx) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                        update = { view ->
                            view.text = Html.fromHtml(item.content ?: item.text ?: "", Html.FROM_HTML_MODE_COMPACT)
                        }
                    )
                }
                PrimaryButton(
                    text = "Записаться по акции",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                ) {
                    // Everything below runs only after a user is picked.
                    selectUserModel.showSelectUser {
                        recordModel.init()
                        val values = ReceptionRecordViewModel.PredefinedValues()
                        values.medorgId = promotion.medorgId
                        values.promotionId = promotion.id
                        // init runs first, then the promotion's clinic and id are set as
                        // predefined values for the record flow.
                        recordModel.setPredefinedValues(values)
                        StatisticPromotion(activity).startStatisticHttpRecordFromPromotion(activity, promotion.medorgId, promotion.id)
                        // runOnUiThread makes sure navigation happens on the main thread,
                        // whichever thread runs this callback.
                        activity.runOnUiThread { onChooseRecordClick() }
                    }
                }
            }
            // Shown in both branches, so the page can always be left.
            GoBackButton(onBackClick)
        }
    }
}
