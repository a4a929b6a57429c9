/*
 * An error value holding a code and message; the factories build one from a code and message, from
 * a code alone, or from a Throwable.
 */
package com.baijiayun.brtm.context;

/** An error code and message reported by the SDK. */
public class BRTMError {
    private final int code;
    private final String message;

    public BRTMError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BRTMError getNewError(int code, String message) {
        return new BRTMError(code, message);
    }

    public static BRTMError getNewError(int code) {
        // The message is built from the code, e.g. code 5 gives "error 5".
        return new BRTMError(code, "error " + code);
    }

    public static BRTMError getNewError(int code, Throwable cause) {
        // A null cause gives a null message.
        return new BRTMError(code, cause == null ? null : cause.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
