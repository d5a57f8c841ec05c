/*
 * Hashes a file with SHA-256 in 4 KiB reads, renders the digest as lower-case hex, and accepts the
 * file only if the hex equals one of SdkHashes.hashes.
 */
package com.alibaba.wireless.security.open.initialize;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 校验动态库：文件的SHA-256须为SdkHashes中的一个
 */
public final class NativeLibChecker {

    /**
     * 通过校验的动态库所在目录，以'/'结尾
     */
    public static volatile String libDir = null;

    public static boolean verifySignature(String path) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            in = new FileInputStream(path);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two digits, 64 characters in all; byte -1 becomes ff and 10
                // becomes 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            for (String hash : SdkHashes.hashes) {
                // This is an exact match, so the entries must be lower-case.
                if (hash.equals(hex.toString())) {
                    return true;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        // Reached when nothing matches and on any exception, such as a missing file.
        return false;
    }
}
