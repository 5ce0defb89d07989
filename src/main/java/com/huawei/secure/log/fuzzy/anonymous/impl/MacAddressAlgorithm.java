/*
 * Masks the last two groups of a dash-separated MAC address.
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Mac地址脱敏
 *
 */
public class MacAddressAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }

        // keep vendor
        int index = StringUtils.lastOrdinalIndexOf(input, "-", 2);
        if (-1 == index) {
            return maskAll(input);
        } else {
            // Example: "00-1A-2B-3C-4D-5E" becomes "00-1A-2B-3C-**-**", keeping the dashes.
            return StringUtils.substring(input, 0, index)
                    + RegExUtils.replaceAll(StringUtils.substring(input, index), "[^-]", "*");
        }
    }
}
