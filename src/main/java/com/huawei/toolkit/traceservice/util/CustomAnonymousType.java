package com.huawei.toolkit.traceservice.util;

import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.EmailAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.ImeiAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MacAddressAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MaskAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MobileAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;

public enum CustomAnonymousType implements AnonymousType {
    // 空格不模糊处理
    NORMALIZED('\u0000', null),
    // 涉及正则表达式中进行使用处理，固保持只脱敏技术不变。脱敏字符 *
    MASK('*', new MaskAlgorithm()),
    // ip地址脱敏，脱敏字符：&
    IP('&', new IpAddressAlgorithm()),
    // mac地址脱敏，脱敏字符：$
    MAC('$', new MacAddressAlgorithm()),
    // email脱敏，脱敏字符：@
    EMAIL('@', new EmailAlgorithm()),
    // ime地址脱敏，脱敏字符：^
    IMEI('^', new ImeiAlgorithm()),
    // 电话号码脱敏,例：12****1234，脱敏字符：#
    MOBILE('#', new MobileAlgorithm()),
    // 异常信息脱敏类型澹定义：逢双字符脱敏，脱敏字符：e
    EXCEPTION(Symbols.EXCEPTION, new PerCharMaskAlgorithm()),
    // 对于匹配不到的内容，将采取该方式对其进行脱敏处理，脱敏字符：d
    DEFAULT(Symbols.DEFAULT, new HalfFuzzyAlgorithm()),
    // 对于不匹配规则的"基本信息"，将前3/4字符保留，后1/4字符脱敏，脱敏字符：3
    THREEQUARTER(Symbols.THREEQUARTER, new ThreeQuarterAlgorithm());
    private final char symbol;
    private final AnonymousAlgorithm algorithm;

    CustomAnonymousType(char symbol, AnonymousAlgorithm algorithm) {
        this.symbol = symbol;
        this.algorithm = algorithm;
    }

    public char getSymbol() {
        return this.symbol;
    }

    public AnonymousAlgorithm getAlgorithm() {
        return this.algorithm;
    }

    public static class Symbols {
        public static final char EXCEPTION = 'e';
        public static final char DEFAULT = 'd';
        public static final char THREEQUARTER = '3';
    }
}
