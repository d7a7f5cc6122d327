// Stand-in for the clinic's server, which cannot be had: the error that ends a handler with an HTTP status
// and a JSON body {message} (the app's ErrorMessage).
package ru.jalnezo.clinicserver;

/** Ends a handler with an HTTP status and a JSON body {message} (the app's ErrorMessage). */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final transient Object body;

    ApiError(int status, String message) {
        this(status, message, Json.map("message", message, "Message", message));
    }

    ApiError(int status, String message, Object body) {
        super(message);
        this.status = status;
        this.body = body;
    }
}
