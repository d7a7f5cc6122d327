// Stand-in for the clinic's server, which cannot be had: a non-JSON answer (HTML pages), or JSON with a status
// other than 200.
package ru.jalnezo.clinicserver;

import java.nio.charset.StandardCharsets;

/** A non-JSON answer, or JSON with a status other than 200. */
final class Reply {
    final int status;
    final String contentType;
    final byte[] bytes;

    Reply(int status, String contentType, byte[] bytes) {
        this.status = status;
        this.contentType = contentType;
        this.bytes = bytes;
    }

    static Reply html(int status, String html) {
        return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }
}
