/*
 * Masks the last four characters of an IMEI-like string and keeps the rest.
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

/**
 * IMEI脱敏
 *
 */
public class ImeiAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        // Input shorter than four characters is masked entirely. For example, "123456789012345"
        // becomes "12345678901****".
        if ( 4 > input.length() ) {
            return maskAll(input);
        }
        return StringUtils.substring(input, 0, input.length() - 4) + "****";
    }
}
