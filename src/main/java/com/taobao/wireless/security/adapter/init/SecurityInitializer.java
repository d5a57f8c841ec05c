/*
 * Wraps a native initialization call, passing the stored context and whether plugins should also
 * be set up; the native result is returned unchanged.
 */
package com.taobao.wireless.security.adapter.init;

import android.content.Context;

/**
 * 调用动态库完成SDK初始化
 */
public final class SecurityInitializer {

    private final Context context;

    public SecurityInitializer(Context context) {
        this.context = context;
    }

    /**
     * @return 0：成功；其他：动态库给出的错误号
     */
    public int initialize(boolean needInitPlugin) {
        return doInitialize(context, needInitPlugin);
    }

    private native int doInitialize(Context context, boolean needInitPlugin);
}
