/*
 * Encrypts an entity row's sensitive fields in place before save, taking the field names from the
 * entity's MetaData. beforeSave leaves the row unchanged when disabled, when metadata is null or
 * has no meta attributes, or when no sensitive fields are listed. Otherwise each field that is
 * present and not null is handled in turn: blank values stay, values containing '*' are removed
 * from the row, values already in strict cipher form stay, and the rest are replaced with
 * SubstitutionCipherUtil output. Failures are logged, with the row contents replaced by a
 * placeholder, and never thrown to the caller.
 */
package com.af.v4.system.common.jpa.sensitive;

import com.af.v4.system.common.jpa.types.MetaData;
import com.af.v4.system.common.plugins.security.SubstitutionCipherUtil;

import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * 敏感数据加密拦截器
 * 负责在保存时就地加密敏感字段
 */
@Component
@RefreshScope
@ConfigurationProperties(prefix = "security.sensitive")
public class SensitiveDataInterceptor {

    private static final Logger log = LoggerFactory.getLogger(SensitiveDataInterceptor.class);
    /**
     * Logged in place of the row so that plaintext field values never reach the error log.
     */
    private static final String PROTECTED_ROW_LOG = "[PROTECTED]";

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
     * 保存前处理：就地加密敏感字段
     * 直接修改 row 对象，将敏感字段替换为加密后的值
     */
    public void beforeSave(String entityName, JSONObject row, MetaData metaData) {
        if (!enabled) {
            return;
        }

        if (metaData == null || !metaData.hasMetaAttributes()) {
            return;
        }

        Set<String> sensitiveFields = metaData.getSensitiveFieldNames();
        if (sensitiveFields.isEmpty()) {
            return;
        }

        try {
            applySensitiveFieldEncryption(entityName, row, sensitiveFields);
        } catch (Exception e) {
            // 加密失败时记录日志并继续
            handleProcessingError(entityName, row, e);
        }
    }

    /**
     * 统一错误处理方法（加密场景）
     */
    private void handleProcessingError(String entityName, JSONObject row, Exception e) {
        String rowInfo = (row != null ? PROTECTED_ROW_LOG : "null");
        String operation = "beforeSave处理失败";
        log.error("敏感数据处理失败，将跳过处理: {} -> {}, row={}", operation, entityName, rowInfo, e);
    }

    /**
     * 统一错误处理方法（字段级加密）
     */
    private void handleFieldError(String fieldName, Exception e) {
        String operation = "字段加密回写";
        log.warn("{} 字段处理出错: {} - {}",
                operation, fieldName, e.getMessage());
        if (log.isDebugEnabled()) {
            log.debug("{} 字段处理详细错误信息:", operation, e);
        }
    }

    /**
     * 就地加密每个敏感字段
     * 如果字段值为脱敏值，跳过该字段的更新
     */
    private void applySensitiveFieldEncryption(String entityName, JSONObject row,
                                               Set<String> sensitiveFields) {
        log.debug("处理敏感字段(就地加密): {}, 字段数={}", entityName, sensitiveFields.size());

        // isNull is true for both missing keys and JSONObject.NULL, which guarantees that row.opt
        // in processSingleField returns a non-null value.
        sensitiveFields.stream()
                .filter(fieldName -> !row.isNull(fieldName))
                .forEach(fieldName -> processSingleField(fieldName, row));
    }

    /**
     * 处理单个敏感字段的加密
     */
    private void processSingleField(String fieldName, JSONObject row) {
        // Any value type is turned into text first, so a number such as 12345 is encrypted as
        // "12345" and written back as a string.
        String val = row.opt(fieldName).toString();

        // Step 1: 空值检查
        if (val.isBlank()) {
            return;
        }

        // Step 2: 检测是否为脱敏后的明文值
        if (isMaskedValue(val)) {
            // Removing the key means the saved row carries no value for this field, e.g. an input
            // of "138****5678" is dropped instead of being stored.
            row.remove(fieldName);
            log.debug("检测到已脱敏输入，跳过字段更新: {}", fieldName);
            return;
        }

        // Step 3: 检测是否已经是替代密码密文，如是则跳过
        if (SubstitutionCipherUtil.isStrictCipher(val)) {
            log.debug("检测到已是替代密码密文，跳过加密: {} (版本: {})",
                    fieldName, SubstitutionCipherUtil.parseVersion(val));
            return;
        }

        // Step 4: 执行加密
        try {
            String cipher = SubstitutionCipherUtil.encrypt(val);
            // Unlike ConditionalEncryption, a non-null cipher is written even if it equals the
            // input.
            if (cipher != null) {
                row.put(fieldName, cipher);
                log.debug("敏感字段已加密写回: {} (版本: {}, 原文长度: {}, 密文长度: {})",
                        fieldName, SubstitutionCipherUtil.getCurrentVersion(), val.length(), cipher.length());
            }
        } catch (Exception ex) {
            handleFieldError(fieldName, ex);
        }
    }

    /**
     * 检测脱敏值：包含 '*' 即视为脱敏值
     */
    private boolean isMaskedValue(String value) {
        // A '*' anywhere counts, so a value such as "a*b" is treated as masked.
        return value != null && value.indexOf('*') >= 0;
    }

}
