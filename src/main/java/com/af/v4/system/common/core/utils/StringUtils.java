/*
 * Static string helpers; isEmpty treats null and zero-length strings alike, so a blank " " still
 * counts as content.
 */
package com.af.v4.system.common.core.utils;

/**
 * 字符串工具
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * 是否为 null 或空字符串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
