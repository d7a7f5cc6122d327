package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Анкета пациента (ФИО, дата рождения, пол, степень родства) для ProfileDataEdit
 */
class ProfileDataEditViewModel(application: Application) : AndroidViewModel(application) {
    private val _name = MutableStateFlow("")
    private val _surname = MutableStateFlow("")
    private val _patronymic = MutableStateFlow("")
    private val _birthdate = MutableStateFlow("")
    private val _sex = MutableStateFlow(R.string.sex_male)
    private val _role = MutableStateFlow(FamilyRole.Other)
    private val _isNameInvalid = MutableStateFlow(false)
    private val _isSurnameInvalid = MutableStateFlow(false)
    private val _isPatronymicInvalid = MutableStateFlow(false)
    private val _isBirthdateInvalid = MutableStateFlow(false)
    private val _isUnderage = MutableStateFlow(false)

    val name: StateFlow<String> = _name.asStateFlow()
    val surname: StateFlow<String> = _surname.asStateFlow()
    val patronymic: StateFlow<String> = _patronymic.asStateFlow()
    /**
     * Digits only, ddMMyyyy (the field shows them through a ##.##.#### mask)
     */
    val birthdate: StateFlow<String> = _birthdate.asStateFlow()
    /**
     * R.string.sex_male or R.string.sex_female
     */
    val sex: StateFlow<Int> = _sex.asStateFlow()
    val role: StateFlow<FamilyRole> = _role.asStateFlow()
    val isNameInvalid: StateFlow<Boolean> = _isNameInvalid.asStateFlow()
    val isSurnameInvalid: StateFlow<Boolean> = _isSurnameInvalid.asStateFlow()
    val isPatronymicInvalid: StateFlow<Boolean> = _isPatronymicInvalid.asStateFlow()
    val isBirthdateInvalid: StateFlow<Boolean> = _isBirthdateInvalid.asStateFlow()
    val isUnderage: StateFlow<Boolean> = _isUnderage.asStateFlow()

    /**
     * The person as entered: names with a capital first letter, birthdate as yyyy-MM-dd.
     */
    val user: UserDataModel
        get() = UserDataModel().apply {
            Name = _name.value.trim().replaceFirstChar { it.titlecase() }
            Surname = _surname.value.trim().replaceFirstChar { it.titlecase() }
            Patronymic = _patronymic.value.trim().replaceFirstChar { it.titlecase() }
            Birthdate = DateUtils.validateDate(_birthdate.value, "yyyy-MM-dd") ?: ""
            Gender = if (_sex.value == R.string.sex_male) "M" else "W"
            Role = _role.value.type
        }

    fun setName(value: String) {
        _name.value = value
        _isNameInvalid.value = false
    }

    fun setSurname(value: String) {
        _surname.value = value
        _isSurnameInvalid.value = false
    }

    fun setPatronymic(value: String) {
        _patronymic.value = value
        _isPatronymicInvalid.value = false
    }

    fun setBirthdate(value: String) {
        _birthdate.value = value.filter { it.isDigit() }.take(8)
        _isBirthdateInvalid.value = false
        _isUnderage.value = DateUtils.validateDate(_birthdate.value, "yyyy-MM-dd")?.let { date ->
            UserDataModel().apply { Birthdate = date }.age < LEGAL_AGE
        } ?: false
    }

    fun setSex(value: Int) {
        _sex.value = value
    }

    fun setRole(value: FamilyRole) {
        _role.value = value
    }

    /**
     * Flags every invalid field at once. The patronymic may be empty unless patronymicRequired.
     */
    fun validate(patronymicRequired: Boolean): Boolean {
        _isNameInvalid.value = _name.value.isBlank()
        _isSurnameInvalid.value = _surname.value.isBlank()
        _isPatronymicInvalid.value = patronymicRequired && _patronymic.value.isBlank()
        _isBirthdateInvalid.value = DateUtils.validateDate(_birthdate.value) == null
        return !_isNameInvalid.value && !_isSurnameInvalid.value && !_isPatronymicInvalid.value && !_isBirthdateInvalid.value
    }

    fun reset() {
        _name.value = ""
        _surname.value = ""
        _patronymic.value = ""
        _birthdate.value = ""
        _sex.value = R.string.sex_male
        _role.value = FamilyRole.Other
        _isNameInvalid.value = false
        _isSurnameInvalid.value = false
        _isPatronymicInvalid.value = false
        _isBirthdateInvalid.value = false
        _isUnderage.value = false
    }

    private companion object {
        const val LEGAL_AGE = 18
    }
}
