/*
 * Unchecked exception carrying a business-validation message, so callers need not declare it.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务校验异常
 */
public class CheckedException extends RuntimeException {

    public CheckedException(String message) {
        super(message);
    }
}
