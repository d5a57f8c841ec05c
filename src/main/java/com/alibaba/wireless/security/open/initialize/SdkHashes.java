/*
 * Exposes a fixed table of three 64-character hexadecimal strings through one public static final
 * array, with no methods of its own.
 */
package com.alibaba.wireless.security.open.initialize;

public final class SdkHashes {

    public final static String[] hashes = new String[]{
            "89a83abae44655573c5a8fb6b88c0536e56d54728a6d28e1ac62b9f6232f94d1",
            "03f62e41044a53339d90e6a927e9419446540613d7fb97ed21e19e014d2c0863",
            "968093896626b0633c28509a9ef61b1f765cbeb7b74ce929dc64d081f354a14f"
    };
}
