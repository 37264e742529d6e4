/*
 * Unit tests for the cipher helper: which values count as a strict cipher, version parsing, and
 * that encryption is repeatable, hides the Base64 form and maps null to null.
 */
package com.af.v4.system.common.plugins.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static com.af.v4.system.common.plugins.security.SubstitutionCipherUtil.*;
import static org.junit.jupiter.api.Assertions.*;

class SubstitutionCipherUtilTest {

    @Test
    void strictCipherIsWholeCipherOfKnownVersion() {
        String cipher = encrypt("13800001111");
        String marker = "$" + getCurrentVersion() + "$";

        assertTrue(isStrictCipher(cipher));
        assertEquals(getCurrentVersion(), parseVersion(cipher));
        assertFalse(isStrictCipher("13800001111"));
        assertFalse(isStrictCipher("138****1111"));
        // A marker with no body is not a cipher.
        assertFalse(isStrictCipher(marker));
        // A valid body under an unknown version fails.
        assertFalse(isStrictCipher(cipher.replace(marker, "$v0$")));
        // Dropping the last character breaks the Base64 structure.
        assertFalse(isStrictCipher(cipher.substring(0, cipher.length() - 1)));
    }

    @Test
    void substitutesAnyTextTheSameWay() {
        String cipher = encrypt("张三");
        String base64 = Base64.getEncoder().encodeToString("张三".getBytes(StandardCharsets.UTF_8));

        // Neither the plain text nor its plain Base64 may appear, which shows the substitution
        // took effect.
        assertFalse(cipher.contains("张") || cipher.contains(base64), cipher);
        // The same input always gives the same cipher, so stored values can be compared for
        // equality.
        assertEquals(cipher, encrypt("张三"));
        assertNotEquals(cipher, encrypt("李四"));
        assertNull(encrypt(null));
    }
}
