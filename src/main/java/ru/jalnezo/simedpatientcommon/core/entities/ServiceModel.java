/*
 * Holds one bookable service with its price, duration and preparation data, and passes it between
 * Android components as a Parcel. writeToParcel and the Parcel constructor write and read the
 * thirteen fields in one fixed order, so a new field must go into both at the same position.
 * equals and hashCode cover those same fields, and clone makes a field-by-field copy.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ServiceModel implements Parcelable {
    public int id;
    public int doct_id;
    public int serv_grp_id;
    public String name;
    public String code;
    public String description;
    public int duration;
    public String deadline;
    public double price;
    public int nds;
    public int serv_type_id;
    public int day_to_prepare;
    public String message_to_prepare;

    public ServiceModel() {

    }

    protected ServiceModel(Parcel in) {
        // Must mirror writeToParcel exactly. Reading an int where a String was written would
        // misread every value after it.
        id = in.readInt();
        doct_id = in.readInt();
        serv_grp_id = in.readInt();
        name = in.readString();
        code = in.readString();
        description = in.readString();
        duration = in.readInt();
        deadline = in.readString();
        price = in.readDouble();
        nds = in.readInt();
        serv_type_id = in.readInt();
        day_to_prepare = in.readInt();
        message_to_prepare = in.readString();
    }

    /**
     * Android uses this to rebuild single instances and arrays from a Parcel, so it must stay
     * public, static, final and named CREATOR.
     */
    public static final Creator<ServiceModel> CREATOR = new Creator<ServiceModel>() {
        @Override
        public ServiceModel createFromParcel(Parcel in) {
            return new ServiceModel(in);
        }

        @Override
        public ServiceModel[] newArray(int size) {
            return new ServiceModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(doct_id);
        dest.writeInt(serv_grp_id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(deadline);
        dest.writeDouble(price);
        dest.writeInt(nds);
        dest.writeInt(serv_type_id);
        dest.writeInt(day_to_prepare);
        dest.writeString(message_to_prepare);
    }

    @Override
    public ServiceModel clone() {
        ServiceModel serviceModel = new ServiceModel();
        serviceModel.id = id;
        serviceModel.doct_id = doct_id;
        serviceModel.serv_grp_id = serv_grp_id;
        serviceModel.name = name;
        serviceModel.code = code;
        serviceModel.description = description;
        serviceModel.duration = duration;
        serviceModel.deadline = deadline;
        serviceModel.price = price;
        serviceModel.nds = nds;
        serviceModel.serv_type_id = serv_type_id;
        serviceModel.day_to_prepare = day_to_prepare;
        serviceModel.message_to_prepare = message_to_prepare;
        return serviceModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceModel that = (ServiceModel) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==. The
        // deadline check gives the same result as Objects.equals: true when both are null or the
        // texts match.
        return id == that.id && doct_id == that.doct_id && serv_grp_id == that.serv_grp_id && duration == that.duration && Double.compare(that.price, price) == 0 && nds == that.nds && serv_type_id == that.serv_type_id && Objects.equals(name, that.name) && Objects.equals(code, that.code) && Objects.equals(description, that.description) && (deadline == that.deadline || (deadline != null && that.deadline != null && deadline.equals(that.deadline))) && day_to_prepare == ((ServiceModel) o).day_to_prepare && Objects.equals(message_to_prepare, ((ServiceModel) o).message_to_prepare);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal services give equal
        // hashes, as HashMap and HashSet need.
        return Objects.hash(id, doct_id, serv_grp_id, name, code, description, duration, deadline, price, nds, serv_type_id, day_to_prepare, message_to_prepare);
    }

    @Override
    public String toString() {
        // Lists the identifying and pricing fields for logs; day_to_prepare and message_to_prepare
        // are not included.
        return "ServiceModel{" +
                "id=" + id +
                ", doct_id=" + doct_id +
                ", serv_grp_id=" + serv_grp_id +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", description='" + description + '\'' +
                ", duration=" + duration +
                ", deadline='" + deadline + '\'' +
                ", price=" + price +
                ", nds=" + nds +
                ", serv_type_id=" + serv_type_id +
                '}';
    }
}
