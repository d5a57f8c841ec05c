/*
 * A checked exception that carries a numeric error code, which also appears in its message.
 */
package com.alibaba.wireless.security.open;

/**
 * SDK加载或初始化失败，带错误码
 */
public class SdkException extends Exception {

    private final int errorCode;

    public SdkException(int errorCode) {
        super("security sdk error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
