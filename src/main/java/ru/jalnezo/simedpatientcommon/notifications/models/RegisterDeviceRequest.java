/*
 * Body sent when tying a push token to a user; all fields are public and set one by one after
 * construction.
 */
package ru.jalnezo.simedpatientcommon.notifications.models;

/**
 * Request body that ties the device's Firebase token to the user, for push messages.
 */
public class RegisterDeviceRequest {
    /** The application id (package name). */
    public String appName;
    public int medorgId;
    public String barcode;
    public String phone;
    public String token;

    public RegisterDeviceRequest() {
    }

    @Override
    public String toString() {
        // Prints all five fields, including phone, barcode and token, in the form
        // RegisterDeviceRequest{appName='…', medorgId=…, …}, so anything that logs the object
        // records them.
        return "RegisterDeviceRequest{" +
                "appName='" + appName + '\'' +
                ", medorgId=" + medorgId +
                ", barcode='" + barcode + '\'' +
                ", phone='" + phone + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
