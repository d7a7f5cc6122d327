/*
 * Decides whether the DMS policy, identity document and taxation banners should show for a user,
 * and exposes each decision as a read-only StateFlow. Each banner's hidden flag starts from the
 * globally stored setting of its BannerType. updateBannerVisibility rechecks the local database,
 * and for DMS the server as well. hideBanner turns a banner off for this instance and, when asked,
 * also stores the hide globally.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2 as SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class BannersViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Read only once, here, so a later global hide reaches this instance only through hideBanner.
     */
    private var isDMSBannerHidden = BannerType.DMS.isBannerGloballyHidden(application)
    private val useDMSPolicies =
        SettingsManager.getBooleanOption(application, SettingType.UseDMSPolicies)

    private val _showDMSBanner = MutableStateFlow(false)
    val showDMSBanner = _showDMSBanner.asStateFlow()

    private var isIDBannerHidden = BannerType.IdentityDoc.isBannerGloballyHidden(application)
    private val _showIDBanner = MutableStateFlow(false)
    val showIDBanner = _showIDBanner.asStateFlow()

    private val useTaxation =
        SettingsManager.getBooleanOption(application, SettingType.UseTaxationRequests)
    private var isTaxBannerHidden = BannerType.Taxation.isBannerGloballyHidden(application)
    private val _showTaxBanner = MutableStateFlow(false)
    val showTaxBanner = _showTaxBanner.asStateFlow()

    fun updateBannerVisibility(user: UserDataModel) {
        if (useDMSPolicies && !isDMSBannerHidden) {
            // An empty local list is not enough on its own: the banner shows only if the server
            // also returns no policies.
            if (getDb().getDMSPolicies(user.PatientId).isEmpty()) {
                // No local policies: ask the server before showing the banner
                getScope().launch {
                    // The value is set asynchronously, so the flow keeps its previous value until
                    // the request ends. Any exception yields false, which hides the banner.
                    _showDMSBanner.value = try {
                        getService().getUserDMSPolicies(
                            GetDMSPoliciesRequest(
                                getMedorgId(),
                                getUserBarcode(
                                    user.PatientId
                                ),
                                getMainUserPhone()
                            )
                        ).dmsPolicies.isEmpty()
                    } catch (e: Exception) {
                        false
                    }
                }
            } else {
                _showDMSBanner.value = false
            }
        } else {
            _showDMSBanner.value = false
        }
        // There is no else branch, so a hidden banner's flow keeps its current value, which is
        // false from the start or from hideBanner.
        if (!isIDBannerHidden)
            // The banner shows when the first component of the stored identity document result is
            // null.
            _showIDBanner.value = getDb().getUserIdentityDocument(user.PatientId).first == null
        if (useTaxation && !isTaxBannerHidden)
            _showTaxBanner.value = try {
                getDb().getTaxationForUser(user.PatientId).isEmpty()
            } catch (e: Exception) {
                // Unlike the DMS case, a failed lookup shows the taxation banner rather than
                // hiding it.
                true
            }
    }

    fun hideBanner(type: BannerType, global: Boolean) {
        // Only a global hide is stored through BannerType. Either way, the in-memory flag set
        // below blocks later updates in this instance.
        if (global)
            type.setBannerGloballyHidden(getApplication())
        when (type) {
            BannerType.DMS -> {
                isDMSBannerHidden = true
                _showDMSBanner.value = false
            }

            BannerType.IdentityDoc -> {
                isIDBannerHidden = true
                _showIDBanner.value = false
            }

            BannerType.Taxation -> {
                isTaxBannerHidden = true
                _showTaxBanner.value = false
            }
        }
    }
}
