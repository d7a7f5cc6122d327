// Stand-in for the clinic's server, which cannot be had: small helpers shared by the handlers (Gson,
// ordered JSON maps, hashes, dates, phone numbers, random codes).
package ru.jalnezo.clinicserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers the handlers share: Gson without HTML escaping, insertion-ordered maps for JSON
 * objects, MD5 as hex or Base64, SecureRandom digits, phone keys of bare digits, the date formats,
 * and HTML escaping and two-decimal money for promotion content. map reads alternating keys and
 * values, so an odd argument count throws ArrayIndexOutOfBoundsException.
 */
final class Json {
    private Json() {}

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter RU_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** An ordered JSON object from key, value pairs; null values are left out by Gson. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] md5(byte[] data) {
        try { return MessageDigest.getInstance("MD5").digest(data); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** What the app's Decode.MD5 gives: lowercase hex MD5 of the UTF-8 bytes. */
    static String md5Hex(String s) { return HexFormat.of().formatHex(md5(s.getBytes(StandardCharsets.UTF_8))); }

    /** The legacy EMR check: Base64(MD5(bytes)). */
    static String md5Base64(byte[] data) { return Base64.getEncoder().encodeToString(md5(data)); }

    static String guid() { return UUID.randomUUID().toString(); }

    static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    /** Phone key: digits only, a leading 8 of an 11-digit number becomes 7. "+7 (900) 123-45-67" → 79001234567. */
    static String phoneKey(String phone) {
        if (phone == null) return "";
        String d = phone.replaceAll("\\D", "");
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        if (d.length() == 10) d = "7" + d;
        return d;
    }

    static String now() { return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DATE_TIME); }

    static String today() { return LocalDate.now().format(DATE); }

    /** Parses yyyy-MM-dd, yyyy-MM-ddTHH:mm:ss, yyyy-MM-dd HH:mm:ss or dd.MM.yyyy; null if none fits. */
    static LocalDate parseDate(String s) {
        if (s == null || s.isBlank()) return null;
        s = s.trim();
        try {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) return LocalDate.parse(s.substring(0, 10), DATE);
            if (s.matches("\\d{2}[.-]\\d{2}[.-]\\d{4}.*")) return LocalDate.parse(s.substring(0, 10).replace('-', '.'), RU_DATE);
        } catch (RuntimeException ignored) { }
        return null;
    }

    static String fio(String surname, String name, String patronymic) {
        StringBuilder b = new StringBuilder();
        for (String p : new String[]{surname, name, patronymic})
            if (p != null && !p.isBlank()) b.append(b.length() > 0 ? " " : "").append(p.trim());
        return b.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String money(double v) { return String.format(java.util.Locale.US, "%.2f", v); }
}
