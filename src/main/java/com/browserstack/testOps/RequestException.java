/*
 * An unchecked request failure tagged with a kind that callers can match on. non200 builds the
 * NON_200 kind from a response, with the status code and body text in its message, for example
 * "Non-200 response 401: no build".
 */
package com.browserstack.testOps;

import lombok.SneakyThrows;

import okhttp3.Response;

public class RequestException extends RuntimeException {
    private final String kind;

    public RequestException(String message, Throwable cause, String kind) {
        super(message, cause);
        this.kind = kind;
    }

    public String getKind() {
        return kind;
    }

    @SneakyThrows
    public static RequestException non200(Response response) {
        return new RequestException("Non-200 response " + response.code() + ": " + response.body().string(), null, "NON_200");
    }
}
