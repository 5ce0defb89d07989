/*
 * Masks the tail of a string with '*': one third of its length rounded up, but at least four
 * characters, so strings of four or fewer characters are fully masked.
 */
package com.huawei.toolkit.traceservice.util;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.StringUtils;

/**
 * 脱敏接口{@code AnonymousAlgorithm}的实现。
 * 4字符以下，全脱敏，5-12，脱敏尾部4字符；13及以上，脱敏尾部1/3字符
 *
 **/
public class ThreeQuarterAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        char[] charArray = input.toCharArray();

     // 尾部脱敏1/3字符（向上取整）
        int added = (input.length() % 3) == 0 ? 0 : 1;
        // Example: length 13 gives 4 + 1 = 5 masked characters; length 10 gives 4, the minimum.
        int lengthOfThreeQuarter = (input.length() / 3) + added;

        // 至少脱敏4个字符
        int anonyLength = Math.max(lengthOfThreeQuarter, 4);

        // 从尾部到头部脱敏每个字符，直到脱敏个数达到最大值时停止
        anonyFromTail(charArray, 0, anonyLength);
        return new String(charArray);
    }

    /* 对字符数组chars，从尾部开始计数，
     * 对第[anonyStart,anonyEnd)个字符进行脱敏
     */
    private static void anonyFromTail(char[] chars, int anonyStart, int anonyEnd) {
        int start = 0;

        // start counts positions from the tail while i walks backwards, so the range 0 to n masks
        // the last n characters, or all of them when the array is shorter.
        for (int i = chars.length - 1; i >= 0; i--) {
            if (start >= anonyStart && start < anonyEnd) {
                chars[i] = '*';
            }
            start++;
        }
    }
}
