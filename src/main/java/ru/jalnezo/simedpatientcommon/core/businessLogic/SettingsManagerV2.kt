/*
 * Downloads per-clinic options from the API into the local settings table and reads them back as
 * typed values. loadSettingsAndSaveInDb gathers clinic ids and, on a background IO scope, hands
 * each clinic's response to saveSettingsInDb, which inserts or updates rows by option name. Each
 * getter reads one row by clinic id and setting name through getSettingValue, and falls back to a
 * default when the row is missing, empty or unreadable.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic

import android.content.Context
import android.text.TextUtils
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetOptionsRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.GetOptionsResponse
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.ListenerSettingManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ConfirmationRecordDialogStructure
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

object SettingsManagerV2
{
    private val _scope = CoroutineScope(Dispatchers.IO)

    private var _onLoadListener: ListenerSettingManager? = null

    private var _loaded = false

    @JvmStatic
    fun loadSettingsAndSaveInDb(context: Context)
    {
        val db = DBHelper(context)
        // Ids are read and the helper closed before any network call is launched.
        val clinics = db.ReadClinics()?.map { it.clinicId }
        db.close()

        val api = ApiClient.getService(context)

        // Without stored clinics fall back to the clinic configured in the app resources
        val ids = if(clinics == null || clinics.isEmpty())
                listOf(DataPathDefault.clinicIdLoadFromXml(context))
            else
                clinics

        _scope.launch {
            // Clinics are fetched one at a time; a failure for one id is logged and the next id
            // still runs.
            ids.forEach {
                try {
                    saveSettingsInDb(context, api.getOptions(GetOptionsRequest(it)), true)
                } catch (ex: Exception){
                    Log.e("SettingsManager", "Unable to save settings: $ex")
                }
            }
        }

        _loaded = true
        _onLoadListener?.saveSetting()
    }

    @JvmStatic
    fun setOnLoadListener(listener: ListenerSettingManager)
    {
        // One listener is kept: a later call before loading replaces it, and after loading the
        // listener runs at once.
        if(_loaded)
            listener.saveSetting()
        else
            _onLoadListener = listener
    }

    fun getIntOption(context: Context, medorgId: Int, setting: SettingType, defaultValue: Int = 0): Int
    {
        val str = getSettingValue(context, medorgId, setting.name)
        // A stored value that is not a whole number makes toInt throw; with no row the result is
        // defaultValue, which is 0 unless given.
        return str?.toInt() ?: defaultValue
    }

    fun getBooleanOption(context: Context,  medorgId: Int,  setting: SettingType, defaultValue: Boolean = false): Boolean
    {
        val str = getSettingValue(context, medorgId, setting.name)
        // toBoolean is true only for "true" in any letter case, so a stored "1" gives false, not
        // defaultValue.
        return str?.toBoolean() ?: defaultValue
    }

    // The same, for the clinic of this app.
    fun getIntOption(context: Context, setting: SettingType, defaultValue: Int = 0): Int =
        getIntOption(context, DataPathDefault.clinicIdLoadFromXml(context), setting, defaultValue)

    fun getBooleanOption(context: Context, setting: SettingType, defaultValue: Boolean = false): Boolean =
        getBooleanOption(context, DataPathDefault.clinicIdLoadFromXml(context), setting, defaultValue)

    fun getConfirmationRecordDialogStructure(context: Context, medorgId: Int): ConfirmationRecordDialogStructure
    {
        val setting = SettingsDBHelper(context).readClinicSettingsAtName(medorgId, "ConfirmationRecordDialogStructure")
        // Without a row or a value, an empty JSON object is parsed instead.
        return JsonHelper<ConfirmationRecordDialogStructure>().ImportFromJSON(setting?.value ?: "{}", ConfirmationRecordDialogStructure::class.java)
    }

    private fun getSettingValue(context: Context, medorgId: Int, name: String): String?
    {
        return try {
            val settingObj = SettingsDBHelper(context).readClinicSettingsAtName(medorgId, name)

            // An empty value counts as no row, so callers fall back to their default; database
            // errors below do the same.
            if(settingObj != null && !TextUtils.isEmpty(settingObj.value))
                settingObj.value
            else
                null
        } catch (ex: Exception) {
            null
        }
    }

    private fun saveSettingsInDb(context: Context, settings: GetOptionsResponse, system: Boolean)
    {
        if (settings.options == null)
            return

        val clinicId = settings.medorgId
        val settingsDB = SettingsDBHelper(context)
        // Rows are read once before the loop, so two same-named new options in one response are
        // both written.
        val settingsObj = settingsDB.readClinicSettings(clinicId)

        for (item in settings.options)
        {
            val settingObj = settingsObj.firstOrNull { f -> f.name == item.name }

            // Stored {A} with response {A, B} updates A and writes B.
            if (settingObj == null)
                settingsDB.writeSetting(item, clinicId, system)
            else
                settingsDB.updateSetting(item, clinicId, system)
        }
    }
}
