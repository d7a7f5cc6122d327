/*
 * Holds one clinic branch as the server sends it, plus three fields filled only on the device, and
 * compares two branches by their server data alone. The transient modifier keeps clinicName,
 * clinicLogo and isAuthorized out of Gson reading and writing, so they keep their defaults until
 * set locally. IsEquals checks every non-transient field, so a caller can tell whether a newly
 * received branch differs from the stored one.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;

import java.util.Objects;

/**
 * Филиал клиники. Поля, пришедшие с сервера, названы так же, как в JSON (Gson по умолчанию).
 * clinicName, clinicLogo и isAuthorized в JSON не приходят: их заполняет DBHelper.ReadAllBranches.
 */
public class BranchDataModel {
    // Идентификатор филиала
    public int branchId;
    // Идентификатор клиники, к которой относится филиал
    public int medorgId;
    public String name;
    public String address;
    public String phone;
    public String email;
    public String town;
    public String working_period;
    public String description;
    public double latitude;
    public double longitude;
    public String yandexMapUrl;

    // Данные клиники филиала (не из JSON)
    public transient String clinicName;
    public transient Bitmap clinicLogo;
    // Признак регистрации текущего пользователя в клинике филиала
    public transient boolean isAuthorized;

    public BranchDataModel() {
    }

    /**
     * Сравнение данных филиала, пришедших с сервера. Данные клиники и признак авторизации не
     * сравниваются: их на сервере нет.
     */
    public boolean IsEquals(BranchDataModel model) {
        if (model == null)
            return false;
        // Double.compare is used instead of == so that NaN equals NaN and 0.0 differs from -0.0;
        // Objects.equals makes a null field equal only another null.
        return branchId == model.branchId
                && medorgId == model.medorgId
                && Objects.equals(name, model.name)
                && Objects.equals(address, model.address)
                && Objects.equals(phone, model.phone)
                && Objects.equals(email, model.email)
                && Objects.equals(town, model.town)
                && Objects.equals(working_period, model.working_period)
                && Objects.equals(description, model.description)
                && Double.compare(latitude, model.latitude) == 0
                && Double.compare(longitude, model.longitude) == 0
                && Objects.equals(yandexMapUrl, model.yandexMapUrl);
    }

    @Override
    public String toString() {
        // Prints only the ids, name, address and town, leaving out the contact fields and the
        // coordinates.
        return "BranchDataModel{" +
                "branchId-" + branchId +
                ", medorgId-" + medorgId +
                ", name-" + name +
                ", address-" + address +
                ", town-" + town +
                '}';
    }
}
