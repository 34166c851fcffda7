// Stand-in for com.amitshekhar.android:android-networking: the error handed to onError.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final String errorBody;
    private final String errorDetail;
    private final int errorCode;

    public ANError(String message, String errorDetail, int errorCode, String errorBody, Throwable cause) {
        super(message, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    @Override
    public String toString() {
        return "ANError{code=" + errorCode + ", detail=" + errorDetail + ", message=" + getMessage() + ", body=" + errorBody + "}";
    }
}
