/*
 * Keeps the first three and last four characters and masks the rest, so "13812345678" becomes
 * "138****5678".
 */
package com.huawei.secure.log.fuzzy.anonymous.impl;

/**
 * 手机号脱敏
 *
 */
public class MobileAlgorithm implements MaskPrefixSuffixAlgorithm {

    @Override
    public int getPrefixLength() {
        return 3;
    }

    @Override
    public int getSuffixLength() {
        return 4;
    }

    @Override
    public MaskMode getMaskMode() {
        return MaskMode.MASK_REVERSE;
    }
}
