/*
 * Base for algorithms defined only by a prefix length, a suffix length and a mode. MASK hides the
 * prefix and suffix and keeps the middle, while MASK_REVERSE keeps the prefix and suffix and hides
 * the middle. Implementations supply the lengths and the mode, and execute() picks the matching
 * path.
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象掩码算法-按前缀和后缀长度掩码
 *
 */
public interface MaskPrefixSuffixAlgorithm extends AnonymousAlgorithm {
    default char getMaskCharacter() {
        return '*';
    }

    int getPrefixLength();

    int getSuffixLength();

    MaskMode getMaskMode();

    @Override
    default String execute(final String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        if (getMaskMode() == MaskMode.MASK_REVERSE) {
            return doMaskReverse(input);
        } else {
            return doMask(input);
        }
    }

    default String doMask(final String input) {
        int dataLen = input.length();
        // Negative lengths are clamped to zero.
        int prefixLen = Math.max(0, getPrefixLength());
        int postfixLen = Math.max(0, getSuffixLength());
        // If prefix and suffix together cover the whole input, all of it is masked. With lengths 3
        // and 4, "abc" becomes "***".
        if ((prefixLen + postfixLen) >= dataLen) {
            return StringUtils.repeat(getMaskCharacter(), input.length());
        }
        // With lengths 3 and 4, "13812345678" becomes "***1234****".
        return StringUtils.repeat(getMaskCharacter(), prefixLen) + input.substring(prefixLen, dataLen - postfixLen)
                + StringUtils.repeat(getMaskCharacter(), postfixLen);
    }

    default String doMaskReverse(final String input) {
        int dataLength = input.length();
        int prefixLength = Math.max(0, getPrefixLength());
        int suffixLength = Math.max(0, getSuffixLength());
        // When prefix plus suffix reaches the length, nothing is revealed. For example, "abcdefg"
        // with 3 and 4 becomes "*******".
        if (prefixLength + suffixLength >= dataLength) {
            return maskAll(input);
        }

        // With lengths 3 and 4, "13812345678" becomes "138****5678".
        return input.substring(0, prefixLength)
                + StringUtils.repeat(getMaskCharacter(), dataLength - suffixLength - prefixLength)
                + input.substring(dataLength - suffixLength);
    }

    enum MaskMode {
        MASK,
        MASK_REVERSE;
    }
}
