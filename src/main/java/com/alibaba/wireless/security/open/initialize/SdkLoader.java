/*
 * Loads the security SDK's native library and then initializes the SDK once per process. The
 * public entry points all reach initWithOptions, which runs loadSecuritySdk and, only if that
 * succeeds, verifyAndInit. Loading first tries the path registered in LibraryManager, then a
 * caller directory, then copies the library out of the APK or assets into the files directory,
 * checking signatures with NativeLibChecker before loading. It then registers either the newest
 * library in the upgrade directory or the current one with LibraryManager.onUpgrade. The static
 * flags loadState, libraryLoaded, sdkLoaded and initialized are shared by all instances and
 * guarded by double-checked locking on loadLock and initLock.
 */
package com.alibaba.wireless.security.open.initialize;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Build;

import com.alibaba.wireless.security.open.SdkException;
import com.alibaba.wireless.security.open.SdkManager;
import com.taobao.wireless.security.adapter.common.ContextHolder;
import com.taobao.wireless.security.adapter.init.SecurityInitializer;
import com.taobao.wireless.security.adapter.upgrade.UpgradeConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * SDK加载器：加载动态库，初始化SDK
 * <p/>
 * 加载状态位：
 * 0x1：指定路径或登记路径加载失败
 * 0x10000000：从APK中解压加载失败，改从assets中加载
 * 0x20000000：解压加载成功
 * 0x40000000：解压加载失败
 */
public final class SdkLoader implements StatusProvider {

    /**
     * 互斥和同步的锁
     */
    private final static Object loadLock = new Object();
    /**
     * Guards the one-time initialization in verifyAndInit; it is separate from loadLock, so
     * loading and initializing use different monitors.
     */
    private final static Object initLock = new Object();

    // 初始化一次
    private static volatile boolean initialized = false;

    /**
     * 加载状态
     */
    private static volatile int loadState = 0;

    /**
     * 调试开关
     */
    private static AtomicBoolean debugEnabled = new AtomicBoolean(false);

    /**
     * 动态库是否加载
     */
    private static volatile boolean libraryLoaded = false;

    /**
     * 已加载的sdk动态库的路径
     */
    private String loadedLibPath = null;

    private ArrayList pendingEntries = new ArrayList();

    /**
     * 判断是否已经加载过SDK
     */
    private static volatile boolean sdkLoaded = false;

    /**
     * 比较version1和version2，逐个元素进行比较，如前面元素相同，则长度较长的版本较大
     *
     * @param version1
     * @param version2
     * @return -1 : version1 < version2
     * 0 : version1 == version2
     * 1 : version 1 > version2
     */
    private static int compareVersions(int[] version1, int[] version2) {

        // A null version ranks below any non-null one, so a missing host or loaded version never
        // blocks an upgrade candidate.
        if (version1 == null && version2 != null) {
            return -1;
        }

        if (version1 != null && version2 == null) {
            return 1;
        }

        if (version1 == null && version2 == null) {
            return 0;
        }

        // Only the shared prefix is compared element by element; for example {2,4} against {2,4,1}
        // ties on both elements and falls through to the length check.
        int length = version1.length < version2.length ? version1.length : version2.length;

        for (int i = 0; i < length; ++i) {
            if (version1[i] > version2[i]) {
                return 1;
            } else if (version1[i] < version2[i]) {
                return -1;
            }
        }

        // When the prefix ties, length equal to version1's length means version1 is the shorter
        // one, so {2,4} against {2,4,1} returns -1.
        if (version1.length == version2.length) {
            return 0;
        } else if (length == version1.length) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * 准备获取files目录，没有的话并创建files目录
     *
     * @param context
     * @return files目录
     */
    private static DirInfo prepareFilesDir(ContextWrapper context) {
        DirInfo ret = new DirInfo();
        File fileFolder = null;
        // available stays false if any step below throws, so callers treat an exception as an
        // unusable directory.
        ret.available = false;

        try {
            fileFolder = context.getFilesDir();
            if (fileFolder != null) {
                if (!fileFolder.exists()) {
                    fileFolder.mkdir();
                }
                // Availability is judged by existence after the mkdir attempt, not by mkdir's
                // return value, so a directory that already exists still counts.
                ret.available = fileFolder.exists();
            } else {
                // Fallback when getFilesDir returns null: it builds /data/data/<package>/files/
                // and creates only that last level with mkdir.
                String packageName = "";
                if (context != null) {
                    packageName = "/data/data/" + context.getPackageName();
                }

                String fileDir = packageName + "/files/";
                fileFolder = new File(fileDir);
                if (fileFolder != null) {
                    fileFolder.mkdir();
                }

                ret.available = fileFolder.exists();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // dir is set even on failure, so it may be non-null while available is false; callers
        // check available first.
        ret.dir = fileFolder;

        return ret;
    }

    /**
     * 查找当前路径下的动态库文件，并删除版本较低的动态库文件
     *
     * @return 返回找到的最大版本的动态库文件，如果没有找到，则返回null
     */
    private static File findLatestLibrary() {
        // Scans the upgrade directory named by UpgradeConfig; an empty or missing setting means
        // there is no candidate.
        String path = UpgradeConfig.getLibraryDir();

        if (null == path || 0 == path.length()) {
            return null;
        }

        File dir = new File(path);

        ArrayList<File> versionFiles = new ArrayList<File>();

        int[] maxVersion = null;
        File maxFile = null;
        int[] version = null;
        if (dir.exists()) {
            File[] subs = dir.listFiles();
            for (File sub : subs) {
                if (sub.isFile()) {
                    String name = sub.getName();
                    version = parseLibVersion(name);
                    if (version != null) {
                        // A newer version demotes the previous maximum to the delete list, while
                        // equal and older versions go straight to it, so of two equal versions the
                        // first one listed survives.
                        if (null == maxVersion || (null != maxVersion && compareVersions(version, maxVersion) > 0)) {
                            if (null != maxFile) {
                                versionFiles.add(maxFile);
                            }
                            maxVersion = version;
                            maxFile = sub;
                        } else {
                            versionFiles.add(sub);
                        }
                    }
                }
            }

            // Removes every parsed version except the kept maximum; failed deletes are ignored.
            // Files whose names do not parse are never touched.
            Iterator<File> ite = versionFiles.iterator();
            while (ite.hasNext()) {
                ite.next().delete();
            }
        }

        return maxFile;
    }

    /**
     * Result of prepareFilesDir: the chosen folder and whether it existed after the creation
     * attempts.
     */
    private static class DirInfo {
        File dir;
        boolean available;
    }

    /**
     * 加载指定路径的动态库；路径为空时从APK或assets中解压并加载
     *
     * @param context
     * @param libPath
     */
    private synchronized void loadLibrary(ContextWrapper context, String libPath) {

        if (libPath == null) {

            // Proceeds only when no state bit is set yet or an earlier registered or specified
            // path load failed (bit 0x1).
            if ((loadState & 0x1) == 1 || loadState == 0) {

                // Once 0x20000000 or 0x40000000 is recorded, later calls skip extraction, whether
                // the earlier attempt succeeded or failed.
                if ((loadState & 0x20000000) != 0x20000000 && (loadState & 0x40000000) != 0x40000000) {
                    boolean loaded = extractFromApk(context);
                    if (!loaded) {
                        // 0x10000000 records that the APK copy failed and assets are being tried;
                        // it stays set even if the assets copy then succeeds.
                        loadState = loadState | 0x10000000;
                        loaded = extractFromAssets(context);
                    }
                    if (loaded) {
                        loadState = loadState | 0x20000000;
                        libraryLoaded = true;
                    } else {
                        loadState = loadState | 0x40000000;
                    }

                }
            }
        } else {
            // A caller directory must hold a file with exactly this versioned name; it is loaded
            // only if it exists and its signature verifies.
            File libFile = new File(libPath, "libsecuritysdk-2.4.21.so");
            if (libFile.exists() && NativeLibChecker.verifySignature(libFile.getAbsolutePath())) {
                // Loads only if nothing has been recorded yet or an earlier path failed; a failure
                // here sets 0x1.
                if (loadState == 0 || (loadState & 0x1) == 1) {

                    boolean loaded = loadSo(libFile);

                    if (!loaded) {
                        loadState = loadState | 0x1;
                    } else {
                        libraryLoaded = true;
                    }
                }
                // libDir is published with a trailing slash whenever the signature check passed,
                // even if this call skipped loading because of loadState.
                if (!libPath.endsWith("/")) {
                    NativeLibChecker.libDir = libPath + "/";
                } else {
                    NativeLibChecker.libDir = libPath;
                }
            }
        }
    }

    /**
     * 拷贝inputStream到targetFile中
     *
     * @param inputStream
     * @param targetFile
     * @throws Throwable
     */
    private static void copyStream(InputStream inputStream, File targetFile) throws Throwable {
        // Copies in 4096-byte chunks until read returns 0 or -1, overwriting any existing target;
        // the input stream is left for the caller to close, and fos is closed in the finally
        // block.
        FileOutputStream fos = null;

        int readLen = 0;
        byte[] buffer = new byte[4096];

        try {
            fos = new FileOutputStream(targetFile);

            readLen = inputStream.read(buffer, 0, 4096);
            while (readLen > 0) {
                fos.write(buffer, 0, readLen);
                readLen = inputStream.read(buffer, 0, 4096);
            }
        } finally {
            // 释放fos
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }
        }
    }


    /**
     * 保证Init()，即使同时有多个调用方初始化也最多只初始化一次securitysdk
     */
    private static boolean verifyAndInit(Context context, boolean needInitPlugin) throws SdkException {

        // The fast path skips the lock once initialized is set; the inner check repeats it because
        // another thread may have finished initializing while this one waited.
        if (!initialized) {
            synchronized (initLock) {
                // Requires the library load to have completed; while sdkLoaded is false nothing
                // runs and false is returned.
                if (!initialized && sdkLoaded) {
                    SecurityInitializer initializer = new SecurityInitializer(context);
                    int result = initializer.initialize(needInitPlugin);

                    // A non-zero initializer result is thrown as SdkException(result + 100), so
                    // result 5 becomes code 105; initialized stays false, so a later call retries.
                    initialized = result == 0;
                    if (!initialized) {
                        throw new SdkException(result + 100);
                    }

                    // Plugins are initialized only after the core init succeeded and only on
                    // request; a call made without the flag still sets initialized, so a later
                    // call asking for plugins never reaches this step.
                    if(needInitPlugin) {
                        SdkManager.getInstance(context).getSgManager().init();
                    }
                }
            }
        }
        return initialized;
    }

    /**
     * 尝试加载securitysdk，使用直接绝对路径方式
     *
     * @param libFile so的File对象
     * @return true: 加载成功；false:加载失败
     */
    private boolean loadSo(File libFile) {
        // Any Throwable from System.load, including UnsatisfiedLinkError, is swallowed and
        // reported as false; on success the absolute path is kept in loadedLibPath for the upgrade
        // step.
        boolean loaded = false;

        try {
            System.load(libFile.getAbsolutePath());
            loadedLibPath = libFile.getAbsolutePath();
            loaded = true;
            libraryLoaded = true;

            return loaded;
        } catch (Throwable e) {
        }

        return loaded;
    }

    /**
     * 尝试获取动态库文件名中的版本号
     *
     * @param fileName 形如libsecuritysdk-1.1.2.so的动态库文件名
     * @return 返回int型数组，分别是大中小版本
     */
    private static int[] parseLibVersion(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }

        String prefix = "libsecuritysdk-";

        if (!fileName.startsWith(prefix)) {
            return null;
        }

        // Example: for libsecuritysdk-2.4.21.so, start falls just after the prefix's hyphen and
        // end at the last '.', so the substring is 2.4.21 and parses to {2,4,21}.
        int start = fileName.indexOf('-') + 1;
        int end = fileName.lastIndexOf('.');

        // The prefix contains no '.', so any dot found lies at or after start and the substring
        // bounds hold; a name with no dot returns null.
        if (start != -1 && start < fileName.length() && end != -1 && end < fileName.length()) {
            String version = fileName.substring(start, end);

            return parseVersionString(version);
        }

        return null;
    }

    /**
     * 检查动态库和本地库是否已经复制好，如果没复制就先复制，再load
     *
     * @param context
     * @throws SdkException
     */
    private boolean loadSecuritySdk(Context context, String libPath) throws SdkException {
        boolean loaded = true;

        // Double-checked locking on the static flag: after a successful load, every instance
        // returns at once.
        if (!sdkLoaded) {
            synchronized (loadLock) {
                if (!sdkLoaded) {
                    SdkManager.getInstance(context);

                    // The LibraryManager path is tried only when no directory is given; a
                    // signature mismatch throws 102 and any other failure 103.
                    if (libPath == null || libPath.length() == 0) {
                        try {
                            String loadLibPath = LibraryManager.getInstance().getLibraryPath();

                            if (loadLibPath != null && loadLibPath.length() > 0) {
                                File libFile = new File(LibraryManager.getInstance().getLibraryPath());
                                if (libFile.exists()) {
                                    // 签名验证
                                    if (!NativeLibChecker.verifySignature(libFile.getAbsolutePath())) {
                                        throw new SdkException(102);
                                    }

                                    // The registered file that passed the checks is the one loaded.
                                    System.load(libFile.getAbsolutePath());
                                    libraryLoaded = true;
                                }
                            }
                        } catch (Throwable e) {
                            // 0x1 is set before rethrowing, so a later call's loadLibrary may fall
                            // back to extraction.
                            loadState = loadState | 0x1;

                            if (e instanceof SdkException) {
                                // An SdkException keeps its own code; anything else, such as an
                                // UnsatisfiedLinkError from System.load, becomes 103.
                                throw new SdkException(((SdkException) e).getErrorCode());
                            } else {
                                throw new SdkException(103);
                            }
                        }
                    }

                    // Falls back to the caller directory or to extraction only when the registered
                    // path did not load, for example because it was empty or its file was missing.
                    if (!libraryLoaded) {
                        ContextWrapper wrContext = new ContextWrapper(context);
                        loadLibrary(wrContext, libPath);
                    }

                    if (!libraryLoaded) {
                        // 106 means no source produced a loaded library.
                        throw new SdkException(106);
                    }

                    /*
                     * 把动态库路径通知LibraryManager.onUpgrade()，若有更高版本的动态库则优先使用
                     */

                    ContextWrapper contextWrapper = new ContextWrapper(context);

                    // The upgrade step needs a usable files directory; without one the load fails
                    // with 107 even though a library is already in memory.
                    DirInfo fileDirInfo = prepareFilesDir(contextWrapper);
                    if (fileDirInfo.available) {
                        //先获取目前动态库的版本
                        String currentLibPath = null;
                        // loadedLibPath is set only by loadSo; when the registered path was loaded
                        // directly it stays null, so the path is read back from LibraryManager.
                        if (loadedLibPath == null) {
                            currentLibPath = LibraryManager.getInstance().getLibraryPath();
                        } else {
                            currentLibPath = loadedLibPath;
                        }
                        File loadedLibFile = new File(currentLibPath);
                        File maxVersionFile = findLatestLibrary();
                        // Only the file name is parsed; a name that does not match the
                        // prefix-and-version pattern yields null, which ranks below any candidate.
                        int[] loadedLibVersion = parseLibVersion(loadedLibFile.getName());

                        String hostVersionName = UpgradeConfig.getHostVersion();
                        int[] hostVersion = null;

                        if (null != hostVersionName) {
                            // hostVersion stays null when there is no host version or it does not
                            // parse; compareVersions then ranks any candidate above the host.
                            hostVersion = parseVersionString(hostVersionName);
                        }

                        if (null == maxVersionFile) {

                            // onUpgrade counts as success only when it returns exactly 1.
                            loaded = LibraryManager.getInstance().onUpgrade(contextWrapper, currentLibPath) == 1;
                        } else {
                            // A candidate is used only if it is at least the host version and
                            // strictly newer than the loaded one. For example, with host 2.4 and
                            // loaded 2.4.21, libsecuritysdk-2.4.22.so qualifies, but 2.4.21 does
                            // not.
                            int[] maxFileVersion = parseLibVersion(maxVersionFile.getName());
                            // 比较新版本的动态库与宿主版本、当前已加载动态库的版本
                            if (compareVersions(maxFileVersion, hostVersion) >= 0 && compareVersions(maxFileVersion, loadedLibVersion) > 0) {
                                // 尝试使用新版本的动态库，失败则删除它并改用当前动态库
                                loaded = LibraryManager.getInstance().onUpgrade(contextWrapper, maxVersionFile.getAbsolutePath()) == 1;
                                if (!loaded) {
                                    // A rejected candidate is deleted so later starts do not offer
                                    // it again, and the current library is registered instead.
                                    maxVersionFile.delete();
                                    loaded = LibraryManager.getInstance().onUpgrade(contextWrapper, currentLibPath) == 1;
                                } else {
                                    loaded = true;
                                }
                            } else {
                                loaded = LibraryManager.getInstance().onUpgrade(contextWrapper, currentLibPath) == 1;
                            }
                        }
                    } else {
                        loaded = false;
                    }

                    // sdkLoaded follows the registration outcome, so after a failure a later call
                    // re-enters this whole block.
                    sdkLoaded = loaded;

                    if (!loaded) {
                        throw new SdkException(107);
                    }
                }
            }
        }

        return sdkLoaded;
    }

    /**
     * Needs at least two dot-separated parts: "2" gives null, "2.4" gives {2,4}, and any
     * non-numeric part, as in "2.4-beta", makes the whole result null.
     */
    private static int[] parseVersionString(String str) {
        if (str == null) {
            return null;
        }
        String[] items = str.split("\\.");
        if (items == null || items.length <= 1) {
            return null;
        }
        int[] version = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            try {
                version[i] = Integer.valueOf(items[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return version;
    }

    /**
     * Copies the library from the installed APK into the files directory and loads it; an existing
     * copy whose signature verifies is loaded without extracting again.
     */
    private boolean extractFromApk(ContextWrapper context) {
        boolean loaded = false;
        ZipFile zipFile = null;
        InputStream in = null;

        try {
            final File packageFile = new File(context != null ? context.getPackageCodePath() : null);
            if (packageFile.exists()) {
                ZipEntry soEntry;
                DirInfo fileDirInfo = prepareFilesDir(context);
                if (fileDirInfo.available) {
                    File targetFile = new File(fileDirInfo.dir, "libsecuritysdk-2.4.21.so");

                    // A copy that fails verification is deleted and replaced from the APK.
                    if (!targetFile.exists() || !NativeLibChecker.verifySignature(targetFile.getAbsolutePath())) {
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }

                        try {
                            zipFile = new ZipFile(packageFile, ZipFile.OPEN_READ);
                            // The entry is chosen by Build.CPU_ABI; an armeabi-v7a device with no
                            // v7a entry falls back to the armeabi copy, which that ABI can run.
                            soEntry = zipFile.getEntry("lib/" + Build.CPU_ABI + "/libsecuritysdk-2.4.21.so");
                            if ((soEntry == null || soEntry.isDirectory()) && Build.CPU_ABI.equals("armeabi-v7a")) {
                                soEntry = zipFile.getEntry("lib/armeabi/libsecuritysdk-2.4.21.so");
                            }
                            if (soEntry != null && !soEntry.isDirectory()) {
                                in = zipFile.getInputStream(soEntry);
                                copyStream(in, targetFile);

                                // The fresh copy is verified before loading; if it fails, loaded
                                // stays false and the file stays on disk.
                                if (NativeLibChecker.verifySignature(targetFile.getAbsolutePath())) {
                                    loaded = loadSo(targetFile);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (in != null) {
                                    in.close();
                                }

                                if (zipFile != null) {
                                    zipFile.close();
                                    // zipFile is nulled after closing, so the outer finally does
                                    // not close it a second time.
                                    zipFile = null;
                                }
                            } catch (Throwable e) {
                            }
                        }
                    } else {
                        loaded = loadSo(targetFile);
                    }
                }
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                    zipFile = null;
                }
            } catch (Throwable e) {
            }
        }

        return loaded;
    }

    /**
     * Fallback source: only armeabi and armeabi-v7a devices are served, both from the assets path
     * armeabi/..., and other ABIs get false.
     */
    private boolean extractFromAssets(ContextWrapper context) {
        InputStream inputStream = null;
        boolean loaded = false;
        AssetManager am = context.getAssets();
        DirInfo fileDirInfo = prepareFilesDir(context);
        if (fileDirInfo.available) {
            File fileFolder = fileDirInfo.dir;

            if (Build.CPU_ABI.equals("armeabi-v7a") || Build.CPU_ABI.equals("armeabi")) {
                String assetPath = "armeabi/libsecuritysdk-2.4.21.so";
                File targetFile = new File(fileFolder, "libsecuritysdk-2.4.21.so");
                try {
                    // Same reuse rule as the APK path: a verified existing copy is loaded
                    // directly, otherwise it is deleted and rewritten from assets.
                    if (!targetFile.exists() || !NativeLibChecker.verifySignature(targetFile.getAbsolutePath())) {
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        inputStream = am.open(assetPath);
                        copyStream(inputStream, targetFile);

                        if (NativeLibChecker.verifySignature(targetFile.getAbsolutePath())) {
                            loaded = loadSo(targetFile);
                        } else {
                            loaded = false;
                        }
                    } else {
                        loaded = loadSo(targetFile);
                    }

                } catch (Throwable ex) {

                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }

                    } catch (Throwable e) {
                    }
                }
            }
        }

        return loaded;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getStatus(Context context) throws SdkException {
        if (context == null) {
            throw new SdkException(101);
        }

        // Only the first application context is stored; later calls keep the existing one.
        if (ContextHolder.appContext == null && context != null) {
            ContextHolder.appContext = context.getApplicationContext();
        }

        // Returns 0 when loading and initialization both succeeded and 1 otherwise; errors surface
        // as SdkException.
        return initWithDefaults(context);
    }

    public final int initWithPath(Context context, String path) throws SdkException {
        // Directory variant that always asks for plugin initialization.
        return initWithOptions(context, path, true);
    }

    public final synchronized int initWithOptions(Context context, String path, boolean needInitPlugin) throws SdkException {
        if (context == null) {
            throw new SdkException(101);
        }

        // && short-circuits, so verifyAndInit is never called when loading returns false. The
        // method is synchronized per instance, while the static locks inside serialize callers
        // across instances.
        return loadSecuritySdk(context, path) && verifyAndInit(context, needInitPlugin) ? 0 : 1;
    }

    public final int initWithDefaults(Context context) throws SdkException {
        if (context == null) {
            throw new SdkException(101);
        }
        // With no directory, loading goes through the registered path and then extraction, and
        // plugins are initialized.
        return initWithPath(context, null);
    }
}
