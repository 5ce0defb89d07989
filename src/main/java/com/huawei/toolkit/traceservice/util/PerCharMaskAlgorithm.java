/*
 * Replaces each character at an even index with '*' and keeps the length, so "abcde" becomes
 * "*b*d*"; a single character goes to maskAll and empty input is returned as is.
 */
package com.huawei.toolkit.traceservice.util;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

public class PerCharMaskAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        } else if (input.length() < 2) {
            return this.maskAll(input);
        } else {
            String overlayInput = input;

            for (int index = 0; index < input.length(); ++index) {
                if (index % 2 == 0) {
                    overlayInput = StringUtils.overlay(overlayInput, "*", index, index + 1);
                }
            }

            return overlayInput;
        }
    }
}
