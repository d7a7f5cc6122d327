/*
 * Describes a clinic with its branches, logo and card, and either stores it through DBHelper or
 * passes it between Android components as a Parcelable. Parcel transport and comparison use
 * different subsets of fields: the parcel carries only the id, name, description, logo string and
 * card string, while isEquals compares id, name, reception flag, description and branches.
 * saveChanges and AddToDB each open a new DBHelper and hand this object to it.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;

public class ClinicDataModel implements Parcelable {
    // Идентификатор клиники
    public int ClinicId;
    // Наименование клиники
    public String Name;
    // Признак доступности электронной регистратуры
    public boolean IsAvailableInetReception;
    // Логотип
    public Bitmap Logo;
    public String ClinicDescription;
    public boolean IsAuthorized;
    public String LogoString;
    public String CardSring;
    public Bitmap Card;
    public boolean CardIsLoaded = false;


    public List<BranchDataModel> Branches;

    public ClinicDataModel(){

    }

    /**
     * Reads the five values in the same order writeToParcel writes them; Logo, Card, Branches and
     * the boolean flags keep their field defaults.
     */
    public ClinicDataModel(Parcel in){
        ClinicId = in.readInt();
        Name = in.readString();
        ClinicDescription = in.readString();
        LogoString = in.readString();
        CardSring = in.readString();
    }

    public int getClinicId() {
        return ClinicId;
    }

    public void setClinicId(int clinicId) {
        ClinicId = clinicId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public boolean isAvailableInetReception() {
        return IsAvailableInetReception;
    }

    public void setAvailableInetReception(boolean availableInetReception) {
        IsAvailableInetReception = availableInetReception;
    }

    /**
     * Maps a stored integer flag where only 1 gives true, so 0, 2 or -1 all give false.
     */
    public void setAvailableInetReception(int s){
        if(s == 1){
            IsAvailableInetReception = true;
        }
        else
            IsAvailableInetReception = false;
    }

    public Bitmap getLogo() {
        return Logo;
    }

    public void setLogo(Bitmap logo) {
        Logo = logo;
    }

    public String getClinicDescription() {
        return ClinicDescription;
    }

    public void setClinicDescription(String clinicDescription) {
        ClinicDescription = clinicDescription;
    }

    /**
     * Сравнение двух моделей
     */
    public boolean isEquals(ClinicDataModel model){
        // проверка простых значений
        if(model.getClinicId() != getClinicId())
            return false;
        // Name is dereferenced on the argument, so the argument's Name must not be null; the
        // description goes through Objects.equals and tolerates null on either side.
        if(!model.Name.equals(Name))
            return false;
        if(model.IsAvailableInetReception != IsAvailableInetReception)
            return false;
        if(!Objects.equals(model.ClinicDescription, ClinicDescription))
            return false;

        // A null branch list on either side is replaced with an empty list before comparing, so
        // this check changes both objects, and a clinic with null branches equals one with an
        // empty list.
        if(Branches == null)
            Branches = new ArrayList<>(); // инициализация ветки
        if(model.Branches == null)
            model.Branches = new ArrayList<>(); // инициализация ветки

        // Сравнение веток по количеству
        if(model.Branches.size() != Branches.size())
            return false;

        // сравнение веток по свойствам
        int i = 0;
        // Pairs branches by matching both medorgId and branchId and counts each pair; any matched
        // pair whose IsEquals fails ends the comparison at once with false.
        for(BranchDataModel currBranchItem: Branches){
            for(BranchDataModel newBranchItem: model.Branches){
                if(currBranchItem.medorgId == newBranchItem.medorgId &&
                        currBranchItem.branchId == newBranchItem.branchId){
                    i++;
                    if(currBranchItem.IsEquals(newBranchItem) == false)
                        return false;
                }
            }
        }

        // Sizes are already equal, so every current branch must have found a partner: two branches
        // per side with both matched give i = 2 and true, while one unmatched branch gives i = 1
        // and false.
        if(i == Branches.size())
            return true;
        else
            return false;
    }

    public String getLogoString() {
        return LogoString;
    }

    /**
     * Сохранение текущей клиники в БД
     */
    public void saveChanges(Context context){
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.EditClinic(this);
    }

    // Добавить клинику в БД
    public void AddToDB(Context context)
    {
        DBHelper dbHelper = new DBHelper(context);
        dbHelper.AddClinic(this);
    }

    /**
     * Lets the platform rebuild instances from a parcel through the Parcel constructor.
     */
    public static final Creator<ClinicDataModel> CREATOR = new Creator<ClinicDataModel>() {
        @Override
        public ClinicDataModel createFromParcel(Parcel in) {
            return new ClinicDataModel(in);
        }

        @Override
        public ClinicDataModel[] newArray(int size) {
            return new ClinicDataModel[size];// возвращаем пустой массив
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must stay aligned with the Parcel constructor, since the values are
     * read back by position rather than by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ClinicId);
        dest.writeString(Name);
        dest.writeString(ClinicDescription);
        dest.writeString(LogoString);
        dest.writeString(CardSring);
    }

    /**
     * Linear search over the loaded branches by branchId alone; returns null when the list is null
     * or nothing matches, and the first match when several share an id.
     */
    public BranchDataModel getLocalBranchAt(int branchId) {
        if(Branches == null)
            return null;
        for(BranchDataModel b: Branches){
            if(b.branchId == branchId){
                return b;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "ClinicDataModel{" +
                "ClinicId-" + ClinicId +
                ", Name-" + Name +
                ", IsAvailableInetReception-" + IsAvailableInetReception +
                ", Logo-" + Logo +
                ", ClinicDescription-" + ClinicDescription +
                ", IsAuthorized-" + IsAuthorized +
                ", LogoString-" + LogoString +
                ", CardSring-" + CardSring +
                ", Card-" + Card +
                ", CardIsLoaded-" + CardIsLoaded +
                ", Branches-" + Branches +
                '}';
    }
}
