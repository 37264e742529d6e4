/*
 * Disguises text by Base64-encoding its UTF-8 bytes and mapping each Base64 character through a
 * per-version substitution table, prefixing the version between $ marks. encrypt always uses the
 * current version. parseVersion and isStrictCipher read the prefix back, so callers can tell
 * whether a value already is a complete cipher of a known version.
 */
package com.af.v4.system.common.plugins.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 替代密码工具
 * 明文的 UTF-8 字节先转为 Base64，再按版本的替代表逐字符替换，结果带版本标记：$版本$密文
 */
public final class SubstitutionCipherUtil {

    /**
     * A character's index in this Base64 alphabet picks the character at the same index in the
     * version's table.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * 各版本的替代表，与 ALPHABET 逐位对应
     */
    private static final Map<String, String> TABLES = Map.of(
            "v1", "KUMfy3T4rtAVBQIWL21qYdShecx9soRwm7+nOHkzujvP5abFCNg6lXGi0ED/ZJ8p");

    private static final String CURRENT_VERSION = "v1";

    private static final String MARK = "$";

    /**
     * 完整的密文主体：Base64 结构，长度为4的倍数，末尾可有填充
     */
    private static final Pattern BODY = Pattern.compile(
            "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    private SubstitutionCipherUtil() {
    }

    public static String getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * 用当前版本的替代表加密
     */
    public static String encrypt(String text) {
        // Null passes through as null; an empty string yields only the marker "$v1$".
        if (text == null) {
            return null;
        }
        String table = TABLES.get(CURRENT_VERSION);
        String base64 = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder cipher = new StringBuilder(MARK + CURRENT_VERSION + MARK);
        for (char c : base64.toCharArray()) {
            int index = ALPHABET.indexOf(c);
            // Padding "=" is not in ALPHABET, so its index is -1 and it is copied unchanged.
            cipher.append(index < 0 ? c : table.charAt(index));
        }
        return cipher.toString();
    }

    /**
     * 读取密文的版本，不带版本标记时返回 null
     */
    public static String parseVersion(String text) {
        // "$v1$abc" gives "v1", while "v1$abc", "$v1abc" and null all give null.
        if (text == null || !text.startsWith(MARK)) {
            return null;
        }
        // The search starts after the opening mark, so the same $ is not found as the closing one.
        int end = text.indexOf(MARK, MARK.length());
        return end < 0 ? null : text.substring(MARK.length(), end);
    }

    /**
     * 是否为已知版本的完整密文
     */
    public static boolean isStrictCipher(String text) {
        String version = parseVersion(text);
        // An unknown version such as v0 fails here, before the body is examined.
        if (version == null || !TABLES.containsKey(version)) {
            return false;
        }
        // Skips the version plus both marks, e.g. 4 characters for "$v1$".
        String body = text.substring(version.length() + 2 * MARK.length());
        // An empty body is rejected separately because the pattern alone would match it. A body
        // cut short by one character breaks the groups-of-four structure and fails.
        return !body.isEmpty() && BODY.matcher(body).matches();
    }
}
