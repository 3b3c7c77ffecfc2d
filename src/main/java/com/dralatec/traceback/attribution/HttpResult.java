/*
 * Holds an HTTP response as its body text plus a Status of code and message, all set once in the
 * constructors and exposed only through getters.
 */
package com.dralatec.traceback.attribution;

public final class HttpResult {
    private String body;
    private HttpResult.Status status;

    /**
     * Code and message go into a new Status; the body is stored exactly as passed.
     */
    public HttpResult(String body, int code, String message) {
        this.body = body;
        this.status = new HttpResult.Status(code, message);
    }

    public final String getBody() {
        return this.body;
    }

    public final HttpResult.Status getStatus() {
        return this.status;
    }

    public static final class Status {
        private int code;
        private String message;

        public Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }
    }
}
