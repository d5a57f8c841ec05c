/*
 * A lazily created singleton that holds the application context and one SgManager, whose init
 * passes that context to a native method.
 */
package com.alibaba.wireless.security.open;

import android.content.Context;

/**
 * SDK的入口，持有应用上下文和插件管理器
 */
public final class SdkManager {

    private static volatile SdkManager instance;

    private final Context context;
    private final SgManager sgManager = new SgManager();

    private SdkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SdkManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    // Only the first caller's context is kept; later calls ignore theirs.
                    instance = new SdkManager(context);
                }
            }
        }
        return instance;
    }

    public SgManager getSgManager() {
        return sgManager;
    }

    /**
     * 插件管理器，由动态库实现
     */
    public final class SgManager {

        /**
         * SgManager is a non-static inner class, so it uses the enclosing SdkManager's context.
         */
        public void init() {
            initPlugins(context);
        }

        private native void initPlugins(Context context);
    }
}
