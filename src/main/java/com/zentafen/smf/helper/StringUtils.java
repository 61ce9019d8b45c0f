/*
 * Null-tolerant string helpers: UTF-8 conversion passes null through instead of throwing, and the
 * emptiness check treats null the same as an empty string.
 */
package com.zentafen.smf.helper;

import java.nio.charset.StandardCharsets;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 字符串转UTF-8字节数组，null返回null
     */
    public static byte[] stringToBytes(String str) {
        return str == null ? null : str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * null或空串返回true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
