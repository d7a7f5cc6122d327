// Stand-in for the clinic's server, which cannot be had: one HTTP request as the handlers see it
// (path placeholders, query, JSON or form body, the aliases the app's request classes use).
package ru.jalnezo.clinicserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {
    final String method;
    final String path;
    final Map<String, String> pathParams;
    final Map<String, String> query = new LinkedHashMap<>();
    final String body;
    final String host;
    /** Bearer token as sent; null when no usable token came (no header, "Bearer ", "Bearer null"). */
    final String bearer;
    private JsonObject json;

    Call(HttpExchange ex, Map<String, String> pathParams) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getPath();
        this.pathParams = pathParams;
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) query.put(decode(kv.substring(0, i)).toUpperCase(), decode(kv.substring(i + 1)));
        }
        body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null || h.isBlank() ? "127.0.0.1" : h;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String t = null;
        if (auth != null && auth.regionMatches(true, 0, "Bearer", 0, 6)) {
            t = auth.substring(6).trim();
            if (t.isEmpty() || t.equals("null")) t = null;
        }
        bearer = t;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---- body ----

    JsonObject json() {
        if (json == null) {
            if (body.isBlank()) json = new JsonObject();
            else {
                JsonElement e;
                try { e = JsonParser.parseString(body); } catch (RuntimeException ex) { throw new ApiError(400, "Некорректный JSON"); }
                if (!e.isJsonObject()) throw new ApiError(400, "Ожидался JSON-объект");
                json = e.getAsJsonObject();
            }
        }
        return json;
    }

    /** application/x-www-form-urlencoded as the app sends it: values are not URL-encoded. */
    Map<String, String> form() {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.trim().split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
        }
        return m;
    }

    private JsonElement first(String... keys) {
        JsonObject o = json();
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && !e.isJsonNull()) return e;
        }
        return null;
    }

    String str(String... keys) {
        JsonElement e = first(keys);
        if (e == null) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    int num(int def, String... keys) {
        JsonElement e = first(keys);
        if (e == null) return def;
        if (e.isJsonObject() && e.getAsJsonObject().has("id")) e = e.getAsJsonObject().get("id");
        try { return (int) Math.round(e.getAsDouble()); }
        catch (RuntimeException ex) { throw new ApiError(400, "Поле " + keys[0] + " должно быть числом"); }
    }

    boolean bool(String... keys) {
        JsonElement e = first(keys);
        if (e == null || !e.isJsonPrimitive()) return false;
        String s = e.getAsString();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    JsonObject obj(String... keys) {
        JsonElement e = first(keys);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    JsonArray arr(String... keys) {
        JsonElement e = first(keys);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    String need(String... keys) {
        String s = str(keys);
        if (s == null || s.isBlank()) throw new ApiError(400, "Не указано поле " + keys[0]);
        return s.trim();
    }

    // ---- the identity triple {medorgId, barcode, phone} under the names the app's classes use ----

    int medorg() {
        return num(0, "medorgId", "medOrgId", "medorganizationId", "medorg_id", "clinicId", "ClinicId", "patientClinicId");
    }

    String barcode() { return str("barcode", "userBarcode", "Barcode"); }

    String phone() { return str("phone", "mainPhone", "pinCode", "Phone"); }

    // ---- path and query ----

    int pathInt(String name) {
        try { return Integer.parseInt(pathParams.get(name)); }
        catch (RuntimeException e) { throw new ApiError(400, "Параметр " + name + " должен быть числом"); }
    }

    int queryInt(String name, int def) {
        String v = query.get(name);
        if (v == null || v.isBlank()) return def;
        try { return Integer.parseInt(v.trim()); }
        catch (RuntimeException e) { throw new ApiError(400, "Параметр " + name + " должен быть числом"); }
    }

    /** Base URL of this server as the client reached it, ending with '/'. */
    String base() { return "http://" + host + "/"; }
}
