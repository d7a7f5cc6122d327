/*
 * Holds the editable fields of a person's profile form as state flows, filters raw input in the
 * setters and judges validity on demand. Error flags are set only by validate(true) and cleared by
 * setters once input arrives, so errors appear after a submit attempt and vanish as the user
 * types. The user getter builds a fresh UserDataModel from the current values on every read, and
 * reset returns every flow to its start value.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * State of the ProfileDataEdit form: full name, birthdate (typed as the digits ddMMyyyy), sex (the
 * string resource R.string.sex_male or R.string.sex_female), family role, and the invalid-field
 * flags. user is the person the fields describe.
 */
class ProfileDataEditViewModel : ViewModel() {
    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _surname = MutableStateFlow("")
    val surname: StateFlow<String> = _surname.asStateFlow()

    private val _patronymic = MutableStateFlow("")
    val patronymic: StateFlow<String> = _patronymic.asStateFlow()

    private val _birthdate = MutableStateFlow("")
    val birthdate: StateFlow<String> = _birthdate.asStateFlow()

    /**
     * Sex is stored as a string resource id so the form can show its text; male is the default.
     */
    private val _sex = MutableStateFlow(R.string.sex_male)
    val sex: StateFlow<Int> = _sex.asStateFlow()

    private val _role = MutableStateFlow(FamilyRole.Other)
    val role: StateFlow<FamilyRole> = _role.asStateFlow()

    private val _isNameInvalid = MutableStateFlow(false)
    val isNameInvalid: StateFlow<Boolean> = _isNameInvalid.asStateFlow()

    private val _isSurnameInvalid = MutableStateFlow(false)
    val isSurnameInvalid: StateFlow<Boolean> = _isSurnameInvalid.asStateFlow()

    private val _isPatronymicInvalid = MutableStateFlow(false)
    val isPatronymicInvalid: StateFlow<Boolean> = _isPatronymicInvalid.asStateFlow()

    private val _isBirthdateInvalid = MutableStateFlow(false)
    val isBirthdateInvalid: StateFlow<Boolean> = _isBirthdateInvalid.asStateFlow()

    /** True when a valid birthdate makes the person younger than 18. */
    private val _isUnderage = MutableStateFlow(false)
    /**
     * Recomputed on every birthdate change, so it follows the typed digits even before validate
     * runs.
     */
    val isUnderage: StateFlow<Boolean> = _isUnderage.asStateFlow()

    /** The person described by the fields (names capitalised, birthdate yyyy-MM-dd, sex "M"/"W"). */
    val user: UserDataModel
        get() = UserDataModel().also {
            // Every read gives a new object. Trim runs before capitalising, so "  иван" becomes
            // "Иван"; only the first character changes.
            it.Name = _name.value.trim().replaceFirstChar { c -> c.titlecase() }
            it.Surname = _surname.value.trim().replaceFirstChar { c -> c.titlecase() }
            it.Patronymic = _patronymic.value.trim().replaceFirstChar { c -> c.titlecase() }
            // The stored ddMMyyyy digits are passed with the target pattern. validate checks the
            // same digits without a pattern and treats null as invalid.
            it.Birthdate = DateUtils.validateDate(_birthdate.value, "yyyy-MM-dd")
            // Any sex id other than R.string.sex_male maps to "W".
            it.Gender = if (_sex.value == R.string.sex_male) "M" else "W"
            it.Role = _role.value.type
        }

    fun setName(value: String) {
        // Only letters, hyphens and spaces are kept, so "Анна-Мария 2" becomes "Анна-Мария ". The
        // error flag is only ever cleared here.
        _name.value = value.filter { it.isLetter() || it == '-' || it == ' ' }
        if (value.isNotEmpty()) _isNameInvalid.value = false
    }

    fun setSurname(value: String) {
        _surname.value = value.filter { it.isLetter() || it == '-' || it == ' ' }
        if (value.isNotEmpty()) _isSurnameInvalid.value = false
    }

    fun setPatronymic(value: String) {
        _patronymic.value = value.filter { it.isLetter() || it == '-' || it == ' ' }
        if (value.isNotEmpty()) _isPatronymicInvalid.value = false
    }

    /** Keeps up to eight digits (ddMMyyyy); the form shows them through the dd.mm.yyyy mask. */
    fun setBirthdate(value: String) {
        // Non-digits, such as the mask's dots, are dropped and anything past eight digits is cut,
        // so "01.02.2010" becomes "01022010".
        val digits = value.filter { it.isDigit() }.take(8)
        _birthdate.value = digits
        if (digits.isNotEmpty()) _isBirthdateInvalid.value = false
        // Checked on every change, including partial input; underage returns false for any date
        // that DateUtils rejects.
        _isUnderage.value = underage(digits)
    }

    fun setSex(@StringRes value: Int) {
        _sex.value = value
    }

    fun setRole(value: FamilyRole) {
        _role.value = value
    }

    /**
     * True when surname, name, patronymic and a valid birthdate are filled in. With showErrors the
     * invalid fields are marked.
     */
    fun validate(showErrors: Boolean): Boolean {
        // Blank means empty or whitespace only. All four checks run even without showErrors, so
        // validate(false) can enable a submit button without marking any fields.
        val nameInvalid = _name.value.isBlank()
        val surnameInvalid = _surname.value.isBlank()
        val patronymicInvalid = _patronymic.value.isBlank()
        val birthdateInvalid = DateUtils.validateDate(_birthdate.value) == null
        if (showErrors) {
            _isNameInvalid.value = nameInvalid
            _isSurnameInvalid.value = surnameInvalid
            _isPatronymicInvalid.value = patronymicInvalid
            _isBirthdateInvalid.value = birthdateInvalid
        }
        return !nameInvalid && !surnameInvalid && !patronymicInvalid && !birthdateInvalid
    }

    /** Empties the form. */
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

    /**
     * Digits are read at fixed positions: day from 0–1, month from 2–3, year from 4 onward.
     */
    private fun underage(digits: String): Boolean {
        if (DateUtils.validateDate(digits) == null) return false
        val day = digits.substring(0, 2).toInt()
        val month = digits.substring(2, 4).toInt()
        val year = digits.substring(4).toInt()
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from 0, hence the +1. Age is the year difference minus one if this
        // year's birthday has not come yet. Born on day 15 of month 3 and checked 18 years later
        // on day 14 of month 3 gives 18 − 1 = 17, so underage; on day 15 it is 18, not underage.
        var age = now.get(Calendar.YEAR) - year
        val beforeBirthday = now.get(Calendar.MONTH) + 1 < month ||
                (now.get(Calendar.MONTH) + 1 == month && now.get(Calendar.DAY_OF_MONTH) < day)
        if (beforeBirthday) age--
        return age < ADULT_AGE
    }

    companion object {
        /**
         * An age of exactly 18 already counts as adult, because the check is strictly less than.
         */
        private const val ADULT_AGE = 18
    }
}
