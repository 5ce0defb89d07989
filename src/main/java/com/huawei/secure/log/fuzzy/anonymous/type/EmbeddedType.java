/*
 * Pairs each built-in anonymization kind with a one-character symbol and the algorithm that masks
 * values of that kind, both exposed through getSymbol and getAlgorithm. Every constant except
 * NORMALIZED is built from a Symbols character and its own algorithm instance, created once when
 * the enum loads and shared by every later use of that constant.
 */
package com.huawei.secure.log.fuzzy.anonymous.type;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.EmailAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.ImeiAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.Ipv4AddressAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.Ipv6AddressAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MacAddressAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MaskAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MobileAlgorithm;

/**
 *  内置脱敏类型
 */
public enum EmbeddedType implements AnonymousType {

    /**
     * 标准化信息标识
     */
    NORMALIZED,

    /**
     * 掩码算法标识
     */
    MASK(Symbols.MASK, new MaskAlgorithm()),

    /**
     * IPv4的处理算法
     */
    IPV4(Symbols.IPV4, new Ipv4AddressAlgorithm()),

    /**
     * IPv6的处理算法
     */
    IPV6(Symbols.IPV6, new Ipv6AddressAlgorithm()),


    /**
     * Mac地址处理算法
     */
    MAC(Symbols.MAC, new MacAddressAlgorithm()),

    /**
     * 电子邮件地址处理算法
     */
    EMAIL(Symbols.EMAIL, new EmailAlgorithm()),

    /**
     * IMEI信息处理算法
     */
    IMEI(Symbols.IMEI, new ImeiAlgorithm()),

    /**
     * 手机号处理算法
     */
    MOBILE(Symbols.MOBILE, new MobileAlgorithm());

    /**
     * 脱敏处理的标识
     */
    private final char symbol;

    /**
     * 脱敏 调用的算法
     */
    private final AnonymousAlgorithm algorithm;

    /**
     * Each constant pairs a symbol from Symbols with its algorithm.
     */
    EmbeddedType(char symbol, AnonymousAlgorithm algorithm) {
        this.symbol = symbol;
        this.algorithm = algorithm;
    }

    /**
     * NORMALIZED is the only constant built through this constructor, so its symbol is the zero
     * character and its algorithm is null; callers of getAlgorithm on it receive null.
     */
    EmbeddedType() {
        symbol=0;
        algorithm=null;
    }

    public char getSymbol() {
        return symbol;
    }

    public AnonymousAlgorithm getAlgorithm() {
        return algorithm;
    }

    /**
     * 脱敏标识，方便替换日志参数使用
     */
    public static class Symbols {
        /**
         * Each character below is distinct and none is the zero character, so a symbol matches at
         * most one constant, NORMALIZED included; a new type needs a character not already used
         * here.
         */
        public static final char MASK = '*';
        public static final char IPV4 = '&';
        public static final char IPV6 = ':';
        public static final char MAC = '$';
        public static final char EMAIL = '@';
        public static final char IMEI = '^';
        public static final char MOBILE = '#';
    }
}
