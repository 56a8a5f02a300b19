// Stands in for xUtils 2's com.lidroid.xutils.exception.HttpException (not served by any
// registry): why a request failed.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String detailMessage) {
        super(detailMessage);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
