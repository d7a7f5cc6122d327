/*
 * Shows a row of equal-width buttons, one per service kind loaded by ReceptionRecordViewModel, or
 * three shimmer placeholders while loading; when loading has finished and the list is empty,
 * nothing is drawn. A kind gets a button only if it has an icon and a non-blank name in the local
 * maps. Each button reports its text layout back, so a shared lineCount grows to the widest wrap
 * and switches every label to its multi-line variant together. A click hands a callback to
 * selectUserModel.showSelectUser, and that callback stores the chosen kind and navigates.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.serviceKindIcons
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Label for each service kind id, used while every button fits on one line; an id missing here
 * yields a blank name, and ServiceRecordButtons drops that kind.
 */
private val ServiceKindNamesSingleLine = mapOf(
    1 to "Запись к врачу",
    2 to "Запись на диагностику",
    3 to "Запись на анализы"
)

/**
 * The same labels with a forced line break, chosen once any button's text wraps to two or more
 * lines.
 */
private val ServiceKindNamesMultiLine = mapOf(
    1 to "Запись\nк врачу",
    2 to "Запись на\nдиагностику",
    3 to "Запись на\nанализы"
)

/**
 * Draws one service kind button; a lineCount below 2 selects the single-line name, and 2 or more
 * selects the multi-line one.
 */
@Composable
private fun ServiceRecordButton(
    info: ServiceKindInfo,
    lineCount: Int,
    modifier: Modifier = Modifier,
    isBordered: Boolean? = null,
    onTextLayout: (TextLayoutResult) -> Unit,
    onClick: () -> Unit
) {
    val colors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorSecondary),
        contentColor = colorResource(R.color.colorMainPageRecordButtonText)
    )
    val context = LocalContext.current
    // An explicit isBordered wins; when it is null, the bordered style is on only if the string
    // resource equals "1".
    val isBorderedValue = remember { isBordered ?: (context.getString(R.string.bordered_primary_button) == "1") }
    val border = if (isBorderedValue)
        BorderStroke(2.dp, colors.containerColor) else null

    val buttonElevation = ButtonDefaults.elevatedButtonElevation(
        defaultElevation = 3.dp
    )

    val paddings = PaddingValues(horizontal = 5.dp, vertical = 7.5.dp)
    val shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
    // The bordered style swaps the colors: the fill takes the content color and the text takes the
    // former fill color, which matches the 2dp border drawn in that same color.
    val innerColors = if (isBorderedValue)
        colors.copy(containerColor = colors.contentColor, contentColor = colors.containerColor) else colors

    Button(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = innerColors,
        elevation = buttonElevation,
        border = border,
        contentPadding = paddings
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            info.icon?.let {
                Icon(
                    painter = painterResource(it),
                    contentDescription = null,
                    tint = if (isBorderedValue) colors.containerColor else colors.contentColor
                )
            }
            Spacer(Modifier.height(5.dp))
            Text(
                text = if (lineCount < 2) info.nameSingleLine else info.nameMultiLine,
                textAlign = TextAlign.Center,
                onTextLayout = onTextLayout
            )
        }
    }
}

@Composable
fun ServiceRecordButtons(
    navigateToRecord: () -> Unit,
    modifier: Modifier = Modifier
) {
    val activity = LocalContext.current as ComponentActivity
    // Using the activity as store owner returns the same view model instances to every composable
    // in that activity, not ones scoped to this screen.
    val receptionModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val selectUserModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activity)
    val serviceKinds by receptionModel.serviceKinds.collectAsState()
    val isLoading by receptionModel.isServiceKindsLoading().collectAsState()

    // Largest line count among the buttons, so that all of them switch to the multi-line names together
    var lineCount by remember { mutableIntStateOf(1) }
    // Recomputed only when serviceKinds changes; for example, a kind with id 4 has no map entry,
    // so it gets "" and is filtered out.
    val serviceKindsInfo = remember(serviceKinds) {
        serviceKinds.mapNotNull {
            val nameSingleLine = ServiceKindNamesSingleLine[it.id] ?: ""
            val nameMultiLine = ServiceKindNamesMultiLine[it.id] ?: ""
            // Icons use the same id key, and a null icon also drops the kind.
            val icon = serviceKindIcons[it.id]
            val info = ServiceKindInfo(nameSingleLine, nameMultiLine, icon, it)
            info.takeIf { info.icon != null && info.nameSingleLine.isNotBlank() }
        }
    }

    // Keyed on Unit, so the load is requested once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        receptionModel.getServiceKinds()
    }
    if (isLoading || serviceKinds.isNotEmpty())
    {
        if (isLoading)
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            (1..3).forEach {
                // Each placeholder has weight 1f, so the three split the width evenly at a fixed
                // 100dp height.
                Box(
                    modifier
                        .height(100.dp)
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                        .shimmerEffect()
                )
            }
        }
        else
        {
            // IntrinsicSize.Max combined with fillMaxHeight on each button makes every button as
            // tall as the tallest one.
            Row(
                modifier = modifier.height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top
            ) {
                // coerceAtLeast means lineCount only grows: if one label wraps to 2 lines,
                // lineCount becomes 2 and every button recomposes with its multi-line label.
                serviceKindsInfo.forEach { item ->
                    ServiceRecordButton(
                        info = item,
                        lineCount = lineCount,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        isBordered = false,
                        onTextLayout = { lineCount = lineCount.coerceAtLeast(it.lineCount) },
                        onClick = {
                            selectUserModel.showSelectUser {
                                // The kind is stored in the activity-scoped model before
                                // navigateToRecord is called, all inside the callback given to
                                // showSelectUser.
                                receptionModel.setServiceKind(item.serviceKind)
                                navigateToRecord()
                            }
                        }
                    )
                }
            }
        }
    }
}
