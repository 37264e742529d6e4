/*
 * Holds per-field meta attributes of an entity and answers which fields are flagged sensitive.
 */
package com.af.v4.system.common.jpa.types;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 实体的元属性
 *
 * @param fieldMetaAttributes 字段名 -> (元属性名 -> 值)
 */
public record MetaData(Map<String, Map<String, String>> fieldMetaAttributes) {

    /**
     * 标记敏感字段的元属性名，值为 true 时为敏感字段
     */
    public static final String SENSITIVE = "sensitive";

    public boolean hasMetaAttributes() {
        // Both a null map and an empty map count as having no attributes.
        return fieldMetaAttributes != null && !fieldMetaAttributes.isEmpty();
    }

    public Set<String> getSensitiveFieldNames() {
        // Needs a non-null map; a missing or non-"true" value (compared case-insensitively) leaves
        // a field out, e.g. name -> "false" is excluded while phone -> "true" is kept.
        return fieldMetaAttributes.entrySet().stream()
                .filter(field -> Boolean.parseBoolean(field.getValue().get(SENSITIVE)))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }
}
