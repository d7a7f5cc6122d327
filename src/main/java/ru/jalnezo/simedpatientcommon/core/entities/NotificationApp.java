/*
 * Holds one clinic notification with its dates, display flags, optional Base64 image and linked
 * record target, and moves it between components as a Parcelable. writeToParcel and the Parcel
 * constructor handle the fields in one fixed sequence, and the constructor reads them back by
 * position, so both must change together. The image is kept as a string and is only turned into a
 * Bitmap on request through ImageHelper.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper;

public class NotificationApp implements Parcelable {
    public int clinicId;
    public int notificationId;
    public String title;
    public String content;
    public String dateStart;
    public String dateEnd;
    public boolean isShown; // признак прочтения сообщения
    public boolean isNeedPush;
    public NotificationType type;
    public int remoteMessageId;
    public String memorandumValue;
    public boolean isImageExist = false;
    public String image; // изображение
    public String userBarcode;
    public int objectType;
    public String objectId;
    public boolean allowRecord;
    public int recordObjectType;
    public int recordObjectID;

    /**
     * Parses dateStart with a new DateTimeHelper on each call and returns that helper's time in
     * milliseconds.
     */
    public long getDatetimeStartMillis(){
        DateTimeHelper helper = new DateTimeHelper();
        helper.Parce(this.dateStart);
        long millis = helper.getTimeInMillis();
        return millis;
    }

    public static final Parcelable.Creator<NotificationApp> CREATOR = new Parcelable.Creator<NotificationApp>() {
        @Override
        public NotificationApp createFromParcel(Parcel in) {
            return new NotificationApp(in);
        }

        @Override
        public NotificationApp[] newArray(int size) {
            return new NotificationApp[size];
        }
    };

    /**
     * Создание объекта из parcel
     */
    public NotificationApp(Parcel in) {
        clinicId = in.readInt();
        notificationId = in.readInt();
        remoteMessageId = in.readInt();
        title = in.readString();
        content = in.readString();
        dateStart = in.readString();
        dateEnd = in.readString();
        isShown = in.readInt() != 0;
        isNeedPush = in.readInt() != 0;
        // The type travels as its enum constant name, so the string must match a NotificationType
        // constant or valueOf throws IllegalArgumentException.
        type = NotificationType.valueOf(in.readString());
        memorandumValue = in.readString();
        isImageExist = in.readInt() != 0;
        image = in.readString();
        userBarcode = in.readString();
        objectType = in.readInt();
        objectId = in.readString();
        allowRecord = in.readInt() != 0;
        recordObjectType = in.readInt();
        recordObjectID = in.readInt();
    }

    public NotificationApp() {
    }

    /**
     * Sets every field except image, isImageExist and userBarcode, which keep their defaults
     * (false and null) until assigned directly.
     */
    public NotificationApp(int clinicId, int notificationId, String title, String content, String dateStart, String dateEnd, boolean isShown, boolean isNeedPush, NotificationType type, String memorandumValue, int remoteMessageId, int objectType, String objectId, boolean allowRecord, int recordObjectType, int recordObjectID) {
        this.clinicId = clinicId;
        this.notificationId = notificationId;
        this.title = title;
        this.content = content;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.isShown = isShown;
        this.isNeedPush = isNeedPush;
        this.type = type;
        this.memorandumValue = memorandumValue;
        this.remoteMessageId = remoteMessageId;
        this.objectId = objectId;
        this.objectType = objectType;
        this.allowRecord = allowRecord;
        this.recordObjectType = recordObjectType;
        this.recordObjectID = recordObjectID;
    }

    @Override
    public String toString(){
        // Leaves out the image, barcode and record-target fields, so a long Base64 image string
        // never ends up in this text.
        return "NotificationId: " + notificationId + "; MedorganizationID: " + clinicId + "; TitleId: " + title +
                "; Content: " + content + "; DateStart: " + dateStart+ "; DateEnd: " + dateEnd +
                "; IsShown: " + isShown + "; IsNeedPush: " + isNeedPush +"; Type: " + type +
                "; RemoteId: " + remoteMessageId + "; MemorandumValue: " + memorandumValue +
                ". " + "ObjectType: " + objectType + ". " + "ObjectId: " + objectId + ". ";
    }

    public Bitmap getImage(){
        // A null or empty image string returns null without calling the decoder; otherwise the
        // string is decoded again on every call, with no cached Bitmap.
        if(TextUtils.isEmpty(this.image))
            return null;
        // преобразование изображения из строки в bitmap
        Bitmap bitmap = ImageHelper.Base64ToBitmap(this.image);
        return bitmap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(clinicId);
        dest.writeInt(notificationId);
        dest.writeInt(remoteMessageId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(dateStart);
        dest.writeString(dateEnd);
        dest.writeByte((byte) (isShown ? 1 : 0));
        dest.writeByte((byte) (isNeedPush ? 1 : 0));
        // name() is called on the type, so type must be set before parceling; a null type throws
        // NullPointerException here.
        dest.writeString(type.name());
        dest.writeString(memorandumValue);
        dest.writeByte((byte) (isImageExist ? 1 : 0));
        dest.writeString(image);
        dest.writeString(userBarcode);
        dest.writeInt(objectType);
        dest.writeString(objectId);
        dest.writeByte((byte) (allowRecord ? 1 : 0));
        dest.writeInt(recordObjectType);
        dest.writeInt(recordObjectID);
    }
}
