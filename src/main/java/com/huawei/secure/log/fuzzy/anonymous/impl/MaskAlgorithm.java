/*
 * Replaces every character of the input with '*'.
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

/**
 * 全脱敏
 *
 */
public class MaskAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        // Unlike most algorithms here, null or empty input yields null rather than the input.
        if ( StringUtils.isEmpty(input) ) {
            return null;
        }
        return maskAll(input);
    }
}
