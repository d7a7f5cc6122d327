/*
 * Keeps one process-wide store of medical-organization data and publishes clinics, the default
 * clinic, loading state and the last error as StateFlows. fetch first publishes what the local
 * database holds, then requests the clinic configured by DataPathDefault from the API, saves it to
 * the database and publishes it in place of the database list. Clinic and branch lookups read the
 * current clinics flow, so they find nothing until a fetch has filled it. Branch map images are
 * downloaded from the branch's map URL, following redirects by hand, and are cached per clinic and
 * branch pair.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMobileAppDataRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.helpers.get

class ClinicRepository private constructor(context: Context)
{
    private val TAG = "ClinicRepository"
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service: ApiService
    private val db: DBHelper
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    companion object {

        @Volatile private var instance: ClinicRepository? = null

        // Double-checked locking: only the context passed on the first call builds the instance,
        // and contexts passed later are ignored.
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: ClinicRepository(context).also { instance = it }
            }
    }

    init {
        service = ApiClient.getService(context)
        db = ApplicationDataManager.getInstance(context).database}

    private val _clinics = MutableStateFlow<List<MedOrganizationData>>(emptyList())
    private val _defaultClinic = MutableStateFlow<MedOrganizationData?>(null)
    val clinics = _clinics.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()
    val defaultClinic: StateFlow<MedOrganizationData?> = _defaultClinic.asStateFlow()

    fun fetch() {
        // While a fetch is running, further calls return without starting another.
        if (_isLoading.value) return
        _isLoading.value = true
        scope.launch {
            try {
                // Stored clinics are shown first, so observers get data before the network call
                // completes.
                val dbClinics = getDBClinics() // get from local database
                _clinics.value = dbClinics
                _defaultClinic.value = dbClinics.firstOrNull()

                val payload = GetMobileAppDataRequest( medorgId )
                val response = service.getMobileAppData(payload)
                val newClinic = response.medOrganizationData
                // Each received branch is stamped with its clinic's id before the clinic is saved.
                for (item in newClinic.branches) item.medorgId = newClinic.medOrgId
                val dbClinic = dbClinics.firstOrNull { it.medOrgId == newClinic.medOrgId }
                // A known clinic is rewritten only when isEquals reports a change, and an unknown
                // one is inserted.
                if(dbClinic != null) { if (!dbClinic.isEquals(newClinic)) db.EditClinic(newClinic) }
                else db.AddClinic(newClinic)

                // The published list is replaced by the fetched clinic alone, so any other stored
                // clinics drop out of it.
                _clinics.value = listOf( newClinic )
                _defaultClinic.value = newClinic

                _error.value = null
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load clinics: $e")
                // On failure, the clinics published from the database stay in place and only the
                // error message is set.
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun getDBClinics(): MutableList<MedOrganizationData> {
        val clinics = db.ReadMedOrganizations()
        for(item in clinics) item.branches = db.ReadClinicBranches(item.medOrgId)
        return clinics
    }

    fun getClinic(clinicId: Int): MedOrganizationData? {
        return _clinics.value.find { it.medOrgId == clinicId }
    }

    /**
     * Reads the first entry of clinics rather than the defaultClinic flow, though both point to
     * the same clinic once a fetch has finished.
     */
    fun getDefaultClinic(): MedOrganizationData? {
        return _clinics.value.getOrNull(0)
    }
    fun getBranch(clinicId: Int, branchId: Int): BranchDataModel?
    {
        val c = getClinic(clinicId)
        return c?.branches?.find { it.branchId == branchId }
    }
    private val _mapCache = ConcurrentHashMap<Pair<Int, Int>, ImageBitmap>()
    /**
     * Automatic redirects are off so that the loop below can rewrite the size on every hop.
     */
    private val _mapClient = OkHttpClient().newBuilder().followRedirects(false).build()
    suspend fun getBranchMapImage(clinicId: Int, branchId: Int): ImageBitmap?
    {
        val existing = getBranchMapCacheItem(clinicId, branchId)
        if(existing != null) return existing
        val key = Pair(clinicId, branchId)
        val branch = getBranch(clinicId, branchId) ?: return null
        if(branch.yandexMapUrl.isNullOrEmpty()) return null
        val sUrl = branch.yandexMapUrl
        // For example, "size=300%2C200" becomes "size=600%2C450", where %2C is an encoded comma.
        fun changeUrl(url: String) = url.replace(
            Regex("size=\\d+%2C\\d+"), "size=600%2C450")

        return try{

            var response = get(_mapClient, changeUrl(sUrl))
            var redirects = 0
            // Because redirects counts 0, 1 and 2 before failing at 3, at most three redirects are
            // followed.
            while(response.isRedirect && redirects++ < 3) {
                // If the Location header is missing, the request goes to an empty URL and the
                // failure is caught below.
                val location = response.header("Location", "") ?: ""
                response.close()
                response = get(_mapClient, changeUrl(location))
            }

            // use closes the response; a body that cannot be decoded gives null and is not cached,
            // so it is retried on the next call.
            val bm = response.use { BitmapFactory.decodeStream(it.body?.byteStream())?.asImageBitmap() }
            if(bm != null) _mapCache[key] = bm
            bm
        }
        catch(ex: Exception) { null }
    }
    /**
     * Reads only the cache and never starts a download.
     */
    fun getBranchMapCacheItem(clinicId: Int, branchId: Int) : ImageBitmap?
    {
        return try{ _mapCache[Pair(clinicId, branchId)] }
        catch(ex: Exception){ null }
    }
}
