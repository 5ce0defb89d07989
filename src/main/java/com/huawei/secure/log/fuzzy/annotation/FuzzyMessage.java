/*
 * Marks a field with a single-character anonymization symbol that is readable at runtime through
 * reflection; the default is '*'.
 */
package com.huawei.secure.log.fuzzy.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注字段的脱敏类型
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FuzzyMessage {
    char fuzzyType() default '*';
}
