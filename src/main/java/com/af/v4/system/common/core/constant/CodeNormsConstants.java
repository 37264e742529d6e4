/*
 * Message constants for naming-rule checks; the class is final and cannot be instantiated.
 */
package com.af.v4.system.common.core.constant;

/**
 * 编码规范常量
 */
public final class CodeNormsConstants {

    /**
     * 名称为空
     */
    public static final String E_01 = "E_01: 名称不能为空";

    private CodeNormsConstants() {
    }
}
