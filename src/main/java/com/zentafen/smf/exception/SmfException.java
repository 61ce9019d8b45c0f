/*
 * An unchecked exception that carries a numeric error code and an optional detail message next to
 * the usual message and cause. The two shorter constructors chain to the four-argument one,
 * passing null for whichever of cause or detail they lack.
 */
package com.zentafen.smf.exception;

/**
 * SDK异常，携带错误码
 */
public class SmfException extends RuntimeException {

    private final int code;

    private final String detailMessage;

    public SmfException(int code, String message) {
        this(code, message, null, null);
    }

    public SmfException(int code, String message, Exception cause) {
        this(code, message, cause, null);
    }

    public SmfException(int code, String message, Exception cause, String detailMessage) {
        super(message, cause);
        this.code = code;
        this.detailMessage = detailMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
