/*
 * A singleton that remembers the last native library path that exists as a file and passes
 * NativeLibChecker's digest check.
 */
package com.alibaba.wireless.security.open.initialize;

import android.content.ContextWrapper;

import java.io.File;

/**
 * 记录当前使用的动态库
 */
public final class LibraryManager {

    private static final LibraryManager instance = new LibraryManager();

    private volatile String libraryPath;

    public static LibraryManager getInstance() {
        return instance;
    }

    /**
     * @return 最后登记的动态库路径，没有时为null
     */
    public String getLibraryPath() {
        return libraryPath;
    }

    /**
     * 登记通过校验的动态库
     *
     * @return 1：登记成功；0：文件不存在或未通过校验
     */
    public int onUpgrade(ContextWrapper context, String path) {
        // On any failure, including a null path, it returns 0 and the previously recorded path
        // stays.
        if (path == null || !new File(path).isFile() || !NativeLibChecker.verifySignature(path)) {
            return 0;
        }
        // The field is volatile, so readers on other threads see the new path.
        libraryPath = path;
        return 1;
    }
}
