/*
 * Keeps the first half of a string, taken from the trimmed text, and pads with '*' to the original
 * length: "abcd" becomes "ab**", and " abc" also becomes "ab**".
 */
package com.huawei.toolkit.traceservice.util;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

public class HalfFuzzyAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        if (input.length() < 2) {
            return maskAll(input);
        }
        int left = input.length() / 2;
        String name = StringUtils.left(input.trim(), left);
        return StringUtils.rightPad(name, StringUtils.length(input), "*");
    }
}
