/*
 * Describes a patient profile with contact data, birth date, family role and e-mail confirmation
 * state, and saves it through DBHelper when the phone is confirmed. Birthdate is kept as text:
 * birthdateText accepts yyyy-MM-dd, while getBirthdate also accepts dd.MM.yyyy and feeds getAge
 * and getBirthdateString. E-mail code expiry is worked out from EmailCodeSentTime and the current
 * clock, with no stored timer.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;

public class UserDataModel {
    public int PatientId;
    public String Phone;
    public String Name;
    public String Surname;
    public String Patronymic;
    public String Birthdate;
    public String Gender;
    public String MainPatientCode;
    public List<Clinic_PatientDataModel> Clinics;
    private boolean IsPhoneConfirmed;
    private boolean IsLastSelected;
    public Integer Role;
    public boolean IsAuthorized;
    public String Email;
    public boolean IsEmailConfirmed;
    // When the e-mail confirmation code was sent (ms since epoch); 0 if never.
    public long EmailCodeSentTime;

    // How long an e-mail confirmation code stays valid.
    public static final int EMAIL_CODE_LIFETIME_MINUTES = 10;

    public UserDataModel() {

    }

    public UserDataModel(String name, String surname) {
        Name = name;
        Surname = surname;
    }

    /**
     * Starts with an empty Clinics list and IsAuthorized false. Email, MainPatientCode and the
     * e-mail code time keep their default values.
     */
    public UserDataModel(int patientId, String phone, String name, String surname, String patronymic, String birthdate, String gender, boolean isPhoneConfirmed, boolean isLastSelected, Integer role) {
        this.PatientId = patientId;
        this.Phone = phone;
        this.Name = name;
        this.Surname = surname;
        this.Patronymic = patronymic;
        this.Birthdate = birthdate;
        this.Gender = gender;this.IsPhoneConfirmed = isPhoneConfirmed;
        Clinics = new ArrayList<>();
        this.IsLastSelected = isLastSelected;
        this.Role = role;

        IsAuthorized = false;
    }

    @Override
    public UserDataModel clone() {
        // Copies through the full constructor, so the copy gets a new empty Clinics list and no
        // MainPatientCode. The lines after it set the fields the constructor does not take.
        UserDataModel user = new UserDataModel(this.PatientId, this.Phone, this.Name, this.Surname, this.Patronymic, this.Birthdate, this.Gender, this.IsPhoneConfirmed, this.IsLastSelected, this.Role);
        user.IsAuthorized = this.IsAuthorized;
        user.Email = this.Email; user.IsEmailConfirmed = this.IsEmailConfirmed; user.EmailCodeSentTime = this.EmailCodeSentTime;
        return user;
    }

    public String birthdateText() {
        // Turns "1990-05-17" into "17.05.1990". Text that does not begin with a yyyy-MM-dd date is
        // returned unchanged.
        String source = Birthdate;
        String pattern = "yyyy-MM-dd";
        DateFormat df = new SimpleDateFormat(pattern, Locale.US);

        Date date = null;
        try {
            date = df.parse(source);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            String newDate = sdf.format(date);
            return newDate;
        } catch (ParseException e) {
            return Birthdate;
        }
    }

    public Date getBirthdate() {
        // Tries yyyy-MM-dd first, then dd.MM.yyyy. If neither parses, it returns the current date,
        // which makes getAge return 0.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat df1 = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

        Date date = null;
        try {
            date = df.parse(Birthdate);
            return date;
        } catch (ParseException e) {
            try {
                date = df1.parse(Birthdate);
                return date;
            } catch (ParseException e1) {
                return new Date();
            }
        }
    }

    public int getAge() {
        Date birth = getBirthdate();
        Date current = new Date();

        // The deprecated Date getters read fields in the default time zone. The month and day
        // differences decide whether this year's birthday has passed.
        int d = current.getDate() - birth.getDate();
        int m = current.getMonth() - birth.getMonth();
        int y = current.getYear() - birth.getYear();

        // A year difference of zero or less covers two cases: today's date from the getBirthdate
        // fallback, and birth dates in the future.
        if (y <= 0)
            return 0;

        // the birthday of the current year has not come yet
        if (m < 0 || (m == 0 && d < 0))
            y--;

        // Example: born 2000-08-20, on 2024-05-10 y is 24 and m is -3, so the result is 23.
        return y;
    }

    public void setClinics(List<Clinic_PatientDataModel> clinics) {
        this.Clinics = clinics;
    }

    public boolean isPhoneConfirmed() {
        return IsPhoneConfirmed;
    }

    public void setPhoneConfirmed(boolean phoneConfirmed) {
        IsPhoneConfirmed = phoneConfirmed;
    }

    public boolean isLastSelected() {
        return IsLastSelected;
    }

    public void setLastSelected(boolean lastSelected) {
        IsLastSelected = lastSelected;
    }

    public void ConfirmPhone(Context ctx, boolean isConfirmed) {
        // Marks the phone confirmed in memory first and then writes the whole model through a new
        // DBHelper, so the database row gets the updated flag.
        DBHelper db = new DBHelper(ctx);
        setPhoneConfirmed(true);
        db.EditPatient(this);
    }

    public boolean containedInList(List<UserDataModel> list) {
        // Matches by PatientId only. A null list, or a PatientId of zero or less, gives false
        // without scanning.
        if (list == null)
            return false;

        if (PatientId <= 0)
            return false;

        for (UserDataModel user : list) {
            if (user.PatientId == PatientId)
                return true;
        }

        return false;
    }

    private static String datePart(String s) {
        // Keeps the first ten characters, the length of yyyy-MM-dd: "1990-05-17T00:00:00" becomes
        // "1990-05-17". Shorter text is returned whole.
        return s.length() > 10 ? s.substring(0, 10) : s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserDataModel model = (UserDataModel) o;
        // Compares the three name parts, IsAuthorized and Role. Birth dates match either in full
        // or by their first ten characters, so "1990-05-17" equals "1990-05-17T00:00:00".
        // PatientId, Phone and Gender are not compared.
        return !(!Objects.equals(Name, model.Name) || !Objects.equals(Surname, model.Surname) || !Objects.equals(Patronymic, model.Patronymic) || !Objects.equals(IsAuthorized, model.IsAuthorized) || !Objects.equals(Role, model.Role)) && (Objects.equals(Birthdate, model.Birthdate) || (Birthdate != null && model.Birthdate != null && datePart(Birthdate).equals(datePart(model.Birthdate))));
    }

    @Override
    public int hashCode() {
        return Objects.hash(Name, Surname, Patronymic, Birthdate, Gender);
    }

    @Override
    public String toString() {
        return Surname + " " + Name + " " + Patronymic;
    }

    public String toFullString() {
        return "UserDataModel{" +
                "PatientId-" + PatientId +
                ", Phone-" + Phone +
                ", Name-" + Name +
                ", Surname-" + Surname +
                ", Patronymic-" + Patronymic +
                ", Birthdate-" + Birthdate +
                ", Gender-" + Gender +
                ", MainPatientCode-" + MainPatientCode +
                ", Role-" + Role +
                ", Clinics-" + Clinics +
                ", IsPhoneConfirmed-" + IsPhoneConfirmed +
                ", IsLastSelected-" + IsLastSelected +
                ", IsAuthorized-" + IsAuthorized +
                '}';
    }

    public String FIO() {
        return Surname + " " + Name + " " + Patronymic;
    }

    public String getSexString() {
        // Any Gender starting with "м" or "М" gives "муж"; null, empty or any other text gives
        // "жен".
        return Gender != null && !Gender.isEmpty() && Character.toLowerCase(Gender.charAt(0)) == 'м' ? "муж" : "жен";
    }

    public String getBirthdateString() {
        // Converts either accepted input form to yyyy-MM-dd, so "17.05.1990" becomes "1990-05-17".
        // Text that cannot be parsed yields today's date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String strDate = sdf.format(getBirthdate());
        return strDate;
    }

    /**
     * A child in the family: the KIDS role or a child's or grandchild's role.
     */
    public boolean isKid() {
        // A null Role counts as no role and gives false.
        FamilyRole role = Role == null ? null : FamilyRole.fromInt(Role);
        return role == FamilyRole.KIDS || role == FamilyRole.Daughter || role == FamilyRole.Son
                || role == FamilyRole.Granddaughter || role == FamilyRole.Grandson;
    }

    /**
     * Whole minutes, rounded up, until the sent e-mail code expires; 0 once it has expired or if
     * none was sent.
     */
    public int getMinutesToEmailConfirmExpiration() {
        // 60_000L keeps the sum in long. Example: a code sent 9 min 30 s ago leaves 30,000 ms, and
        // (30,000 + 59,999) / 60,000 rounds up to 1; a code sent just now gives 10.
        long left = EmailCodeSentTime + EMAIL_CODE_LIFETIME_MINUTES * 60_000L - System.currentTimeMillis();
        return EmailCodeSentTime == 0 || left <= 0 ? 0 : (int) ((left + 59_999) / 60_000);
    }

    public boolean isEmailConfirmationExpired() {
        // Also true when no code was ever sent, since that case returns 0 minutes.
        return getMinutesToEmailConfirmExpiration() == 0;
    }
}
