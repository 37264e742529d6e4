/*
 * Integration tests for conditional form encryption and the save interceptor, with sensitive-data
 * handling on by default and switched off in the nested class. The fixture methods build new
 * objects on each call, so results can be compared with an untouched copy.
 */
package com.af.v4.system.common.jpa.sensitive;

import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.plugins.security.SubstitutionCipherUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class SensitiveDataTest {

    /**
     * phone, tags and age are flagged and name is not; tags mixes a string, a blank string and a
     * number, and age is a number.
     */
    private static final JSONArray FORM_CONFIG = new JSONArray("""
            [{"model": "phone", "conditionDESENS": true}, {"model": "tags", "conditionDESENS": true},
             {"model": "age", "conditionDESENS": true}, {"model": "name", "conditionDESENS": false}]""");

    /**
     * Four fields are marked sensitive, while name is marked "false" on purpose.
     */
    private static final MetaData META_DATA = new MetaData(Map.of(
            "phone", Map.of(MetaData.SENSITIVE, "true"), "id_card", Map.of(MetaData.SENSITIVE, "true"),
            "bank", Map.of(MetaData.SENSITIVE, "true"), "email", Map.of(MetaData.SENSITIVE, "true"),
            "name", Map.of(MetaData.SENSITIVE, "false")));

    @Autowired
    private ConditionalEncryption conditionalEncryption;

    @Autowired
    private SensitiveDataInterceptor sensitiveDataInterceptor;

    private static JSONObject form() {
        return new JSONObject("{\"phone\": \"13800001111\", \"tags\": [\"a\", \" \", 1], \"age\": 30, \"name\": \"张三\"}");
    }

    private static JSONObject row() {
        // bank already holds a cipher and email is JSON null, so the test can check that both are
        // left alone.
        return new JSONObject().put("phone", "13800001111").put("id_card", "110***1234")
                .put("bank", SubstitutionCipherUtil.encrypt("6222")).put("email", JSONObject.NULL).put("name", "张三");
    }

    @Test
    void encryptsFlaggedStringsOfCopy() {
        JSONObject data = form();
        JSONObject result = conditionalEncryption.processConditionalEncryption(FORM_CONFIG, data);

        assertEquals(SubstitutionCipherUtil.encrypt("13800001111"), result.getString("phone"));
        // Only non-blank strings inside the array are encrypted: "a" changes, while " " and 1 stay
        // as they are.
        assertTrue(result.getJSONArray("tags").similar(new JSONArray().put(SubstitutionCipherUtil.encrypt("a")).put(" ").put(1)));
        // A non-string value such as 30 passes through unchanged.
        assertEquals(30, result.getInt("age"));
        assertEquals("张三", result.getString("name"));
        // The input must be unchanged, so the result has to be a separate object.
        assertTrue(data.similar(form()), data::toString);
    }

    @Test
    void beforeSaveEncryptsDropsMaskedAndKeepsCipherAndNull() {
        JSONObject row = row();
        // beforeSave modifies the row in place.
        sensitiveDataInterceptor.beforeSave("t_user", row, META_DATA);

        assertEquals(SubstitutionCipherUtil.encrypt("13800001111"), row.getString("phone"));
        // A masked value like "110***1234" is removed instead of being saved.
        assertFalse(row.has("id_card"));
        // A value that already is a strict cipher is not encrypted a second time.
        assertEquals(SubstitutionCipherUtil.encrypt("6222"), row.getString("bank"));
        assertSame(JSONObject.NULL, row.get("email"));
        assertEquals("张三", row.getString("name"));
    }

    /**
     * This class declares its own property source, so its tests run in a context with
     * security.sensitive.enabled=false.
     */
    @Nested
    @TestPropertySource(properties = "security.sensitive.enabled=false")
    class Disabled {

        @Test
        void leavesDataAsItIs(@Autowired ConditionalEncryption encryption, @Autowired SensitiveDataInterceptor interceptor) {
            JSONObject data = form();
            // When disabled, the very same object is returned, not a copy.
            assertSame(data, encryption.processConditionalEncryption(FORM_CONFIG, data));
            JSONObject row = row();
            interceptor.beforeSave("t_user", row, META_DATA);
            // The row must still equal a fresh fixture, meaning nothing was encrypted or removed.
            assertTrue(row.similar(row()), row::toString);
        }
    }
}
