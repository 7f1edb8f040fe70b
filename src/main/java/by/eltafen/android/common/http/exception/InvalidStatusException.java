package by.eltafen.android.common.http.exception;

import java.io.IOException;

/**
 * The server answered with a status other than success; the message holds the reason, the status
 * and the body.
 */
public class InvalidStatusException extends IOException {

    public InvalidStatusException(String reasonPhrase, int statusCode, String body) {
        // For example, 404, "Not Found" and "x" give "404 Not Found x"; a null body shows as
        // "null".
        super(statusCode + " " + reasonPhrase + " " + body);
    }
}
