/*
 * A static, volatile slot for the application context, which UpgradeConfig.getLibraryDir reads.
 */
package com.taobao.wireless.security.adapter.common;

import android.content.Context;

/**
 * 保存应用上下文
 */
public final class ContextHolder {

    public static volatile Context appContext = null;
}
