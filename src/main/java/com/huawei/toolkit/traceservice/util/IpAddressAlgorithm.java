/*
 * Masks an IP address string. Input with a dot after the first character is treated as IPv4 and
 * anything else as IPv6; malformed input goes to maskAll.
 */
package com.huawei.toolkit.traceservice.util;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * IP脱敏类型处理算法 IpAddressAlgorithm
 */
public class IpAddressAlgorithm implements AnonymousAlgorithm {
    @Override
    public String execute(String input) {
        if (StringUtils.isEmpty(input)) {
            return input;
        }
        int indexOfDot = input.indexOf('.');

        // 点号不在首位时按ipv4处理，否则按ipv6处理
        if (indexOfDot > 0) {
            return anonyIpv4(input);
        }
        return anonyIpv6(input);
    }

    private String anonyIpv4(String input) {
        if (StringUtils.countMatches(input, '.') != 3) {
            return maskAll(input);
        }
        return StringUtils.substringBeforeLast(input,".") + ".***";
    }

    private String anonyIpv6(String input) {
        /**
         * IPV6脱敏规则：
         * 第三段从后两个字符起进行隐藏，第三段之后的十六进制字符全部隐藏，
         * 方式为使用*号进行对应数量替换。
         * **/
        int indexStart = StringUtils.ordinalIndexOf(input, ":", 2);
        int indexEnd = StringUtils.ordinalIndexOf(input, ":", 3);
        if (indexStart == -1 || indexEnd == -1) {
            return maskAll(input);
        }

        String leftPart = StringUtils.substring(input, 0, indexStart);
        String middlePart = StringUtils.substring(input, indexStart + 1, indexEnd);
        String rightPart = StringUtils.substring(input, indexEnd + 1);
        rightPart = RegExUtils.replaceAll(rightPart, "[0-9|a-f]|[A-F]", "*");
        middlePart = StringUtils.substring(middlePart, 0, middlePart.length() - 2) + StringUtils
            .repeat('*', Math.min(2, middlePart.length()));
        return StringUtils.join(new String[]{leftPart, middlePart, rightPart}, ':');
    }
}
