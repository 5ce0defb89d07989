/*
 * Contract for one anonymization algorithm, with a shared helper that replaces every character by
 * '*'.
 */
package com.huawei.secure.log.fuzzy.anonymous;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 脱敏算法
 *
 */
public interface AnonymousAlgorithm {
    /**
     * 脱敏执行
     *
     * @param input 原始字符串
     * @return 脱敏结果
     */
    String execute(String input);

    /**
     * 全星脱敏
     */
    default String maskAll(String input) {
        // Null input throws NullPointerException. The result keeps the length, e.g. "abc" becomes
        // "***".
        Objects.requireNonNull(input);
        return StringUtils.repeat('*', input.length());
    }
}
