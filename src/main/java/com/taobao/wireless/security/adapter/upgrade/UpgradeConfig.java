/*
 * Static settings for native library upgrades: the upgrade folder under the app's files directory
 * and a fixed host version.
 */
package com.taobao.wireless.security.adapter.upgrade;

import com.taobao.wireless.security.adapter.common.ContextHolder;

import java.io.File;

/**
 * 动态库升级的配置
 */
public final class UpgradeConfig {

    /**
     * @return 存放升级文件libsecuritysdk-<version>.so的目录，没有应用上下文时为null
     */
    public static String getLibraryDir() {
        if (ContextHolder.appContext == null) {
            return null;
        }
        // The folder is only named here, not created.
        return new File(ContextHolder.appContext.getFilesDir(), "upgrade").getAbsolutePath();
    }

    /**
     * @return 应用自带的动态库版本
     */
    public static String getHostVersion() {
        return "2.4.21";
    }
}
