// Small working replacement for HttpException of the com.baijiahulian.common networkv2 library, which no
// registry serves; written from its callers.
package com.baijiahulian.common.networkv2;

public class HttpException extends Exception {
    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
