/*
 * Masks the last octet of a dotted IPv4 address.
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

/**
 * IPV4脱敏
 *
 */
public class Ipv4AddressAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        if (3 != StringUtils.countMatches(input, '.')) {
            return maskAll(input);
        }
        return StringUtils.substringBeforeLast(input, ".") + ".***";
    }
}
