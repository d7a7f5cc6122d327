/*
 * Wraps one Gson instance for converting objects to and from JSON, logging parse failures and
 * turning them into null on import.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import ru.jalnezo.simedpatientcommon.SLogger;

/**
 * Преобразование объектов в JSON и обратно (Gson).
 */
public class JsonHelper<T> {
    /**
     * Gson is thread-safe, so one instance per helper serves every call.
     */
    private final Gson gson = new Gson();

    /** Объект из JSON; null, если строка пуста или это не JSON нужного вида. */
    public <R> R ImportFromJSON(String json, Class<R> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed or mismatched JSON raises JsonParseException (JsonSyntaxException is a
            // subclass), and the catch turns it into null; the text null also yields null.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            SLogger.e("JsonHelper", "ImportFromJSON: " + e.getMessage());
            return null;
        }
    }

    public String ExportToJSON(Object model) {
        // A null model serialises to the text null.
        return gson.toJson(model);
    }
}
