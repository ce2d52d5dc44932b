package com.dratalix.union.net;

/**
 * A failed request: the HTTP code (null when no reply came), the server's or the SDK's code, and
 * the message.
 */
public class ErrorResult {
    private Integer httpCode;
    private Integer code;
    private String message;

    public ErrorResult() {
    }

    public ErrorResult(int code, String message) {
        this(null, code, message);
    }

    public ErrorResult(Integer httpCode, int code, String message) {
        this.httpCode = httpCode;
        this.code = code;
        this.message = message;
    }

    public Integer getHttpCode() {
        return httpCode;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
