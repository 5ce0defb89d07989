/*
 * Masks part of an IPv6 address based on the positions of its second and third colons.
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * IPV6地址脱敏
 *
 */
public class Ipv6AddressAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        int indexStart = StringUtils.ordinalIndexOf(input, ":", 2);
        int indexEnd = StringUtils.ordinalIndexOf(input, ":", 3);
        // An address with fewer than three colons is masked entirely.
        if (-1 == indexStart || -1 == indexEnd) {
            return maskAll(input);
        }

        String leftPart = StringUtils.substring(input, 0, indexStart);
        String middlePart = StringUtils.substring(input, indexStart + 1, indexEnd);
        String rightPart = RegExUtils.replaceAll(StringUtils.substring(input, indexEnd + 1), "[0-9|a-f]|[A-F]", "*");
        // Keeps the first two groups and the third group minus its last two characters, and masks
        // digits and the letters a–f/A–F after the third colon. Example:
        // "2001:db8:85a3:0:0:8a2e:370:7334" becomes "2001:db8:85**:*:*:****:***:****".
        middlePart = StringUtils.substring(middlePart, 0, middlePart.length() - 2) + StringUtils.repeat('*', Math.min(2, middlePart.length()));

        return StringUtils.join(new String[]{leftPart, middlePart, rightPart}, ':');
    }
}
