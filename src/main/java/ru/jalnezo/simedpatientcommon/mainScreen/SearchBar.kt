/*
 * Provides the search card on the home screen, which looks up workers, specialties and services in
 * the local database as the user types. Each edit goes into a state flow; a debounced collector
 * runs the three database searches and stores the results in three state lists, with a flag that
 * swaps the clear button for a spinner. Below the field, a fixed-height list shows a header and
 * rows for each non-empty group, or a "nothing found" row when all groups are empty. Matching
 * parts of each row are made bold. Taps call the caller's navigation callbacks with the ids of the
 * chosen item, and focus changes are reported along with the field's on-screen top.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import androidx.activity.ComponentActivity
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.service.DoctorsViewModel
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Поиск врача или услуги ...",
        color = colorResource(id = R.color.colorBlackText),
        fontSize = 18.sp,
        fontStyle = FontStyle.Normal,
        fontFamily = FontFamily.SansSerif,
    )
}

internal val clearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_close_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorBlackText)
    )
}

internal val doctorsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(text = "Врачи")
}

internal val specialtiesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(text = "Специальности")
}

internal val servicesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(text = "Услуги")
}

/**
 * Upper-cases only the first character, using title case in Locale.ROOT; "surgeon" becomes
 * "Surgeon". A string whose first character is not lower case, and an empty string, come back
 * unchanged.
 */
private fun capitalize(str: String): String {
    return if (str.isNotEmpty()) {
        val firstChar = str[0]
        if (firstChar.isLowerCase()) {
            firstChar.titlecase(Locale.ROOT) + str.substring(1)
        } else {
            firstChar.toString() + str.substring(1)
        }
    } else {
        str
    }
}

// Makes every case-insensitive occurrence of the pattern bold
private fun highlightMatches(text: String, pattern: String): AnnotatedString {
    // The pattern is escaped, so characters such as "." or "(" in the query match literally
    // instead of as regex syntax.
    return AnnotatedString(
        text,
        Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE).findAll(text).map {
            // IntRange.last is inclusive but AnnotatedString ranges end exclusively, hence the +1.
            // In "Ivanov" the query "iva" matches 0..2, which gives the span 0 until 3. An empty
            // pattern produces only zero-length spans, so nothing is made bold.
            AnnotatedString.Range(SpanStyle(fontWeight = FontWeight.Bold), it.range.first, it.range.last + 1)
        }.toList()
    )
}

@Composable
private fun SectionHeader(text: String) {
    Column(
        modifier = Modifier
            .background(colorResource(R.color.colorBackgroundGray))
            .fillMaxWidth()
    ) {
        Text(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            text = text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
    }
}

@Composable
internal fun WorkerSearchResult(model: WorkerDataModel, query: String, onClick: () -> Unit) {
    val context = LocalContext.current
    // The bitmap is built once per workerId and reused across recompositions; a different worker
    // in the same slot rebuilds it.
    val logo = remember(model.workerId) {model.GetLogo(context, false).asImageBitmap()}
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Image(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .border(1.dp, colorResource(R.color.cardview_shadow_start_color), CircleShape),
            bitmap = logo,
            contentDescription = null,
        )
        Column {
            Text(text=highlightMatches(model.GetFIO(), query), fontSize = 15.sp)
            Spacer(Modifier.height(5.dp))
            // The first specialization is capitalized and the rest are lower-cased before joining;
            // "Surgeon" and "Therapist" become "Surgeon, therapist". Highlighting then runs over
            // the joined text.
            val specializations = model.doctors.mapIndexed {
                index, it -> if(index == 0) capitalize(it.name) else it.name.lowercase()
            }.joinToString(", ")
            Text(highlightMatches(specializations, query), fontSize = 12.sp)
        }
    }
}

@Composable
internal fun DoctorSearchResult(model: DoctorModel, query: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text = highlightMatches(model.name, query), fontSize = 15.sp)
    }
}

@Composable
internal fun ServiceSearchResult(model: ServiceSearchModel, query: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text = highlightMatches(model.serviceName, query), fontSize = 15.sp)
    }
}

@Composable
fun SearchBar(navigateToDoctorServices:(DoctorModel) -> Unit,
              navigateToService:(Int, Int) -> Unit,
              navigateToWorker:(Int, Int) -> Unit,
              onFocusChanged:(Boolean, Float) -> Unit)
{
    val context = LocalContext.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // The database handle is fetched once for this composition and used for all three searches.
    val model: DBHelper = remember {
        ApplicationDataManager.getInstance(context).database
    }
    // The catalogue searched here is stored by the loads of the services page (doctors, workers,
    // services): they start here too, so a first search need not wait for that page.
    val catalogue: DoctorsViewModel = viewModel(context)
    LaunchedEffect(Unit) { catalogue.update(0) }
    val searchInteractionSource = remember {MutableInteractionSource()}
    // Follows the same interaction source that the TextField is given below, so this is true
    // exactly while the field has focus.
    val searchIsFocused = searchInteractionSource.collectIsFocusedAsState()
    // Holds the field's top edge in root coordinates, in pixels; it is updated on every layout and
    // read when focus changes.
    var textFieldTop by remember {mutableFloatStateOf(0f)}
    // The flow is the single source of the query text: the field displays its collected value and
    // onValueChange writes to it. Because a StateFlow skips equal values, setting the same text
    // again does not start a new search.
    val searchRequestFlow = remember { MutableStateFlow("") }
    val searchRequest = searchRequestFlow.collectAsState()
    val searchInProcess = remember {mutableStateOf(false)}
    val workerSearchResult = remember { mutableStateOf<List<WorkerDataModel>>(listOf()) }
    val doctorSearchResult = remember { mutableStateOf<List<DoctorModel>>(listOf()) }
    val serviceSearchResult = remember { mutableStateOf<List<ServiceSearchModel>>(listOf()) }

    // Runs the search only after the input has been idle for a while
    LaunchedEffect(Unit) {
        // debounce(500) emits only after 500 ms without a new value, so typing "abc" quickly runs
        // one search instead of three. The three lookups run one after another inside this
        // coroutine, and the flag marks the whole batch.
        searchRequestFlow.debounce(500).collect {
            searchInProcess.value = true
            workerSearchResult.value = model.searchWorkers(searchRequest.value)
            doctorSearchResult.value = model.searchDoctors(searchRequest.value)
            serviceSearchResult.value = model.searchServices(searchRequest.value)
            searchInProcess.value = false
        }
    }

    ElevatedCard(
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = colorResource(R.color.colorWhite))
    ) {
        TextField(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { textFieldTop = it.boundsInRoot().top }
                .onFocusEvent { onFocusChanged(it.isFocused, textFieldTop) },
            value = searchRequest.value,
            onValueChange = { searchRequestFlow.value = it },
            textStyle = TextStyle.Default.copy(fontSize = 18.sp),
            placeholder = { Text("Поиск") },
            trailingIcon = {
                if (searchInProcess.value) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    // The clear button exists only while no search is running, since the spinner
                    // takes its place. Setting the text to "" also feeds the debounced search, and
                    // clearing focus can hide the results panel.
                    IconButton(onClick = {
                        searchRequestFlow.value = ""
                        focusManager.clearFocus()
                    }) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                keyboardController?.hide()
                focusManager.clearFocus()
            }),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            ),
            interactionSource = searchInteractionSource,
        )
        // The panel shows while the field is focused or the query has more than two characters.
        // Unfocused, "ab" hides it and "abc" keeps it.
        if (searchIsFocused.value || searchRequest.value.length > 2) {
            HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
            // The message also appears before any search has returned results, because all three
            // lists start empty.
            if (workerSearchResult.value.isEmpty()
                && doctorSearchResult.value.isEmpty()
                && serviceSearchResult.value.isEmpty()
            ) {
                Row(modifier = Modifier
                    .height(300.dp)
                    .padding(horizontal = 15.dp, vertical = 10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            modifier = Modifier
                                .size(32.dp)
                                .padding(end = 10.dp),
                            painter = painterResource(R.drawable.search_140),
                            contentDescription = null,
                            tint = colorResource(R.color.colorTextThird)
                        )
                        Text(
                            text = "По Вашему запросу ничего не найдено",
                            color = colorResource(R.color.colorTextThird)
                        )
                    }
                }
            } else {
                // The list gets a fixed 300 dp height because it sits inside MainPage's
                // verticalScroll column, and a LazyColumn cannot be measured with an unbounded
                // maximum height.
                LazyColumn(modifier = Modifier.height(300.dp)) {
                    if (workerSearchResult.value.isNotEmpty()) {
                        item {
                            SectionHeader(text = "Специалисты")
                        }
                        // Keys carry a type prefix so that ids shared across the three groups stay
                        // distinct; each id must still be unique within its own list, since
                        // LazyColumn rejects duplicate keys.
                        items(workerSearchResult.value, key = { "worker_${it.workerId}" }) { worker ->
                            WorkerSearchResult(worker, searchRequest.value) {
                                // The worker's first specialization id is passed along, or 0 when
                                // the worker has none.
                                navigateToWorker(worker.workerId, worker.doctors.firstOrNull()?.id ?: 0)
                            }
                        }
                    }
                    if (doctorSearchResult.value.isNotEmpty()) {
                        item {
                            SectionHeader(text = "Специальности")
                        }
                        items(doctorSearchResult.value, key = { "doctor_${it.id}" }) { doctor ->
                            DoctorSearchResult(
                                doctor,
                                searchRequest.value
                            ) {
                                navigateToDoctorServices(doctor)
                            }
                        }
                    }
                    if (serviceSearchResult.value.isNotEmpty()) {
                        item {
                            SectionHeader(text = "Услуги")
                        }
                        items(serviceSearchResult.value, key = { "service_${it.serviceId}" }) { service ->
                            ServiceSearchResult(
                                service,
                                searchRequest.value
                            ) {
                                // The arguments are passed as doctorId first, then serviceId,
                                // matching the order of navigateToService's parameters.
                                navigateToService(service.doctorId, service.serviceId)
                            }
                        }
                    }
                }
            }
        }
    }
}
