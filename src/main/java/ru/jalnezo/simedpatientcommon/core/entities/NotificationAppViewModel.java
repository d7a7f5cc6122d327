/*
 * Pairs a notification with its clinic data so both can travel through an Android Parcel and be
 * sorted by notification start time. writeToParcel and the Parcel constructor must keep the same
 * field order, notification first and then clinic, and CREATOR rebuilds instances through that
 * constructor.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationAppViewModel implements Comparable<NotificationAppViewModel>, Parcelable {

    public NotificationApp notificationData;
    public ClinicDataModel clinicData;

    public NotificationAppViewModel() {
    }

    public NotificationAppViewModel(Parcel in) {
        // Reads in the same order writeToParcel writes. The class loader passed with each field
        // lets the Parcel rebuild that nested Parcelable type.
        notificationData = in.readParcelable(NotificationApp.class.getClassLoader());
        clinicData = in.readParcelable(ClinicDataModel.class.getClassLoader());
    }

    public static final Creator<NotificationAppViewModel> CREATOR = new Creator<NotificationAppViewModel>() {
        @Override
        public NotificationAppViewModel createFromParcel(Parcel in) {
            return new NotificationAppViewModel(in);
        }

        @Override
        public NotificationAppViewModel[] newArray(int size) {
            return new NotificationAppViewModel[size];
        }
    };

    @Override
    public int compareTo(NotificationAppViewModel item) {
        if ((item == null || item.notificationData == null) && this.notificationData == null) {
            return 0;
        }

        if (item == null || item.notificationData == null) {
            return -1;
        }

        if (this.notificationData == null) {
            return 1;
        }

        long itemDate = item.notificationData.getDatetimeStartMillis();
        long dateTime = this.notificationData.getDatetimeStartMillis();

        if (dateTime == itemDate) {
            return 0;
        }

        if (dateTime > itemDate) {
            return -1;
        }

        if (dateTime < itemDate) {
            return 1;
        }

        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(notificationData, flags);
        dest.writeParcelable(clinicData, flags);
    }
}
