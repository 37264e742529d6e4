/*
 * Encrypts chosen fields of a JSON record, where the field names come from a
 * condition-configuration array passed in by the caller. processConditionalEncryption collects the
 * "model" of every config item whose conditionDESENS flag is true and copies the data. It then
 * passes each listed field present in the copy to processSingleField. That method encrypts
 * non-blank strings, and non-blank string elements of arrays, with SubstitutionCipherUtil and
 * leaves other value types untouched. The enabled flag is bound from the security.sensitive
 * properties. Encryption errors are logged per field rather than thrown, leaving that field's
 * value as it was.
 */
package com.af.v4.system.common.jpa.sensitive;

import com.af.v4.system.common.plugins.security.SubstitutionCipherUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
@ConfigurationProperties(prefix = "security.sensitive")
public class ConditionalEncryption {

    private static final Logger log = LoggerFactory.getLogger(ConditionalEncryption.class);

    /**
     * 是否启用敏感数据加密
     * 可通过配置中心动态调整
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 统一错误处理方法
     */
    private void handleFieldError(String fieldName, Exception e) {
        // Logs only the exception message at warn; the stack trace is logged only when debug is
        // enabled.
        String operation = "字段加密回写";
        log.warn("{} 字段处理出错: {} - {}",
                operation, fieldName, e.getMessage());
        if (log.isDebugEnabled()) {
            log.debug("{} 字段处理详细错误信息:", operation, e);
        }
    }

    /**
     * 处理条件加密配置中的字段列表
     *
     * @param conditionConfig 条件配置数组
     * @param data            数据对象
     * @return 处理后的数据对象
     */
    public JSONObject processConditionalEncryption(JSONArray conditionConfig, JSONObject data) {
        // These early exits return the caller's own object, while the normal path returns a copy,
        // so callers must use the return value.
        if (!enabled || conditionConfig == null || data == null) {
            return data;
        }

        // 提取需要加密的字段
        Set<String> encryptionFields = extractEncryptionFields(conditionConfig);
        // An empty set means no config item had conditionDESENS true together with a model.
        if (encryptionFields.isEmpty()) {
            log.debug("没有找到需要加密的字段配置");
            return data;
        }

        log.debug("基于条件配置进行加密，字段数: {}", encryptionFields.size());

        // 创建数据副本
        JSONObject result = new JSONObject(data.toString());

        // 过滤出实际存在且不为null的字段，然后统一加密处理
        encryptionFields.stream()
                .filter(fieldName -> result.opt(fieldName) != null)
                .forEach(fieldName -> processSingleField(fieldName, result));

        // The copy now holds cipher text for every listed field that was a non-blank string or
        // held non-blank string elements; all other fields keep their copied values.
        return result;
    }

    /**
     * 从条件配置中提取需要加密的字段
     */
    private Set<String> extractEncryptionFields(JSONArray conditionConfig) {
        // 使用 Set 避免重复字段
        Set<String> encryptionFields = new HashSet<>();

        // Every element must be a JSON object and conditionDESENS must be a boolean, as
        // getJSONObject and getBoolean require. Items sharing a model, e.g. two items with model
        // "phone", add one field, so it is encrypted once.
        for (int i = 0; i < conditionConfig.length(); i++) {
            JSONObject configItem = conditionConfig.getJSONObject(i);

            // 检查字段是否需要加密
            if (configItem.has("conditionDESENS") &&
                    configItem.getBoolean("conditionDESENS") &&
                    configItem.has("model")) {

                String model = configItem.getString("model");
                encryptionFields.add(model);
                log.debug("找到条件加密字段: {} -> {}",
                        configItem.optString("name", "未知"), model);
            }
        }

        return encryptionFields;
    }

    /**
     * 处理单个字段，支持不同数据类型
     *
     * @param fieldName 字段名称
     * @param row 数据行
     */
    private void processSingleField(String fieldName, JSONObject row) {
        // opt yields null for a missing key, and isNull also catches JSONObject.NULL, so both skip
        // processing.
        Object fieldValue = row.opt(fieldName);

        // 处理 null 值
        if (fieldValue == null || row.isNull(fieldName)) {
            log.debug("字段 {} 值为 null，跳过处理", fieldName);
            return;
        }

        // 根据字段值的类型进行相应处理
        if (fieldValue instanceof String) {
            // 字符串类型：执行加密
            processStringField(fieldName, (String) fieldValue, row);
        } else if (fieldValue instanceof JSONArray) {
            // 数组类型：处理数组中的每个元素
            processArrayField(fieldName, (JSONArray) fieldValue, row);
        } else if (fieldValue instanceof Boolean) {
            // 布尔类型：不加密，记录日志
            log.debug("字段 {} 为布尔类型 [{}]，跳过加密", fieldName, fieldValue);
        } else if (fieldValue instanceof Number) {
            // 数值类型：不加密，记录日志
            log.debug("字段 {} 为数值类型 [{}]，跳过加密", fieldName, fieldValue);
        } else if (fieldValue instanceof JSONObject) {
            // 对象类型：不加密，记录日志
            log.debug("字段 {} 为对象类型，跳过加密", fieldName);
        } else {
            // 未知类型：不加密，记录日志
            log.debug("字段 {} 为未知类型 [{}]，跳过加密",
                    fieldName, fieldValue.getClass().getSimpleName());
        }
    }

    /**
     * 处理字符串类型字段的加密
     */
    private void processStringField(String fieldName, String value, JSONObject row) {
        // 跳过空字符串
        if (value.isBlank()) {
            log.debug("字段 {} 值为空字符串，跳过处理", fieldName);
            return;
        }

        // A null cipher, or one equal to the input, leaves the plaintext in place and logs a
        // warning instead of writing.
        try {
            // 执行加密
            String cipher = SubstitutionCipherUtil.encrypt(value);
            if (cipher != null && !cipher.equals(value)) {
                row.put(fieldName, cipher);
                log.debug("敏感字段已加密写回: {} (版本: {}, 原文长度: {}, 密文长度: {})",
                        fieldName, SubstitutionCipherUtil.getCurrentVersion(),
                        value.length(), cipher.length());
            } else {
                log.warn("字段 {} 加密失败或加密前后无变化", fieldName);
            }
        } catch (Exception ex) {
            handleFieldError(fieldName, ex);
        }
    }

    /**
     * 处理数组类型字段，遍历每个元素进行加密
     */
    private void processArrayField(String fieldName, JSONArray array, JSONObject row) {
        boolean modified = false;

        // The array belongs to the copied row, so put(i, cipher) changes it in place. Blank
        // strings and non-string elements are kept, and a failing element is logged while the loop
        // continues.
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);

            // 只对字符串类型的数组元素进行加密
            if (element instanceof String strElement && !strElement.isBlank()) {
                try {
                    String cipher = SubstitutionCipherUtil.encrypt(strElement);
                    if (cipher != null && !cipher.equals(strElement)) {
                        array.put(i, cipher);
                        modified = true;
                        log.debug("数组字段 {}[{}] 已加密 (原文长度: {}, 密文长度: {})",
                                fieldName, i, strElement.length(), cipher.length());
                    }
                } catch (Exception ex) {
                    log.error("加密数组字段 {}[{}] 时出错: {}",
                            fieldName, i, ex.getMessage());
                }
            }
        }

        // 如果数组有修改，需要放回 row
        if (modified) {
            // The same array instance goes back under fieldName. The logged count is the array's
            // full length, including elements that were not encrypted.
            row.put(fieldName, array);
            log.info("数组字段 {} 加密完成，共处理 {} 个元素", fieldName, array.length());
        }
    }
}
