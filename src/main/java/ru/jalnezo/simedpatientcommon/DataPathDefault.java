/*
 * Reads the clinic app's build-time settings from resources through the given Context: server
 * addresses as strings, clinic and branch ids and the debug level as integers, and the main-screen
 * switch as a boolean. Every method is static and reads its resource again on each call, so
 * nothing is cached here.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;

/**
 * Настройки приложения клиники из ресурсов (res/values/settings.xml): адрес сервера, клиника, филиал.
 */
public class DataPathDefault {

    /** Адрес сервера клиники; оканчивается на "/". */
    public static String getServerUrl(Context context) {
        return context.getString(R.string.server_url);
    }

    /** Адрес сервера авторизации пациентов в клинике; оканчивается на "/". */
    public static String getServerAuthorizationUrl(Context context) {
        return context.getString(R.string.server_authorization_url);
    }

    /** Идентификатор клиники (medorgId) этого приложения. */
    public static int clinicIdLoadFromXml(Context context) {
        return context.getResources().getInteger(R.integer.clinic_id);
    }

    /** Идентификатор филиала; 0 - все филиалы. */
    public static int branchIdLoadFromXml(Context context) {
        // MainActivity turns 0 into null for its main screen; any other value limits the screen to
        // that single branch.
        return context.getResources().getInteger(R.integer.branch_id);
    }

    /** Режим отладки: 3 - показывать отладочные данные (например, код из СМС). */
    public static int getIsDebug(Context context) {
        // ToastMaster.Debug compares this value with 3; with any other value debug messages are
        // only logged.
        return context.getResources().getInteger(R.integer.is_debug);
    }

    /** Показывать главную страницу (иначе приложение открывается списком филиалов). */
    public static boolean useMainScreen(Context context) {
        return context.getResources().getBoolean(R.bool.use_main_screen);
    }
}
