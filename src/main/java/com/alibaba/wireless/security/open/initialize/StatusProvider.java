/*
 * A single-method contract; failures come as an SdkException with an error code instead of a
 * status.
 */
package com.alibaba.wireless.security.open.initialize;

import android.content.Context;

import com.alibaba.wireless.security.open.SdkException;

/**
 * 加载并初始化SDK，返回其状态
 */
public interface StatusProvider {

    int getStatus(Context context) throws SdkException;
}
