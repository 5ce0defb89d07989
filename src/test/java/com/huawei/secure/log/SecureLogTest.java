package com.huawei.secure.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.huawei.secure.log.fuzzy.FuzzyManagement;
import com.huawei.secure.log.fuzzy.annotation.FuzzyMessage;
import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.EmailAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.ImeiAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.Ipv4AddressAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.Ipv6AddressAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MacAddressAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MaskAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.impl.MobileAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;
import com.huawei.secure.log.message.log4j2.FuzzyMessageFactory;
import com.huawei.secure.log.message.logback.FuzzyMessageConverter;
import com.huawei.toolkit.traceservice.util.HalfFuzzyAlgorithm;
import com.huawei.toolkit.traceservice.util.IpAddressAlgorithm;
import com.huawei.toolkit.traceservice.util.PerCharMaskAlgorithm;
import com.huawei.toolkit.traceservice.util.SensitiveDataConverter;
import com.huawei.toolkit.traceservice.util.ThreeQuarterAlgorithm;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SecureLogTest {
    private static final String PATTERN = "all {*} v4 {&} v6 {:} mac {$} mail {@} imei {^} phone {#} plain {} bean {*}";
    private static final String MASKED = "all ****** v4 10.0.0.*** v6 fe80:1:ab**:**:** mac 00-1A-2B-3C-**-** "
        + "mail *****@*******.com imei 12345678901**** phone 138****5678 plain alice bean "
        + "{\"name\":\"bob\",\"email\":\"***@*******.org\"}";

    public static class User {
        public String name = "bob";

        @FuzzyMessage(fuzzyType = '@')
        public String email = "bob@example.org";
    }

    enum Custom implements AnonymousType {
        FIRST_ONLY('~', input -> input.charAt(0) + "..."),
        TAKEN('*', input -> input);

        private final char symbol;
        private final AnonymousAlgorithm algorithm;

        Custom(char symbol, AnonymousAlgorithm algorithm) {
            this.symbol = symbol;
            this.algorithm = algorithm;
        }

        @Override
        public char getSymbol() {
            return symbol;
        }

        @Override
        public AnonymousAlgorithm getAlgorithm() {
            return algorithm;
        }
    }

    private static Object[] args() {
        return new Object[] {"s3cret", "10.0.0.1", "fe80:1:abcd:12:34", "00-1A-2B-3C-4D-5E", "alice@example.com",
            "123456789012345", "13812345678", "alice", new User()};
    }

    private static LoggingEvent event(String message, Object... args) {
        return new LoggingEvent("test", (Logger) LoggerFactory.getLogger("test"), Level.INFO, message, null, args);
    }

    @Test
    void logbackConverterMasksEachSymbolsArgument() {
        assertEquals(MASKED, new FuzzyMessageConverter().convert(event(PATTERN, args())));
    }

    @Test
    void log4j2FactoryMasksEachSymbolsArgument() {
        assertEquals(MASKED, new FuzzyMessageFactory().newMessage(PATTERN, args()).getFormattedMessage());
    }

    @Test
    void extendAddsANewSymbolAndRefusesATakenOne() {
        FuzzyManagement.getExtendConfig().addExtend(Custom.FIRST_ONLY);
        assertEquals("s...", FuzzyManagement.anonymous('~', "secret"));
        assertThrows(RuntimeException.class, () -> FuzzyManagement.getExtendConfig().addExtend(Custom.TAKEN));
        assertEquals("***", FuzzyManagement.anonymous('*', "abc"));
    }

    @Test
    void sensitiveDataConverterMasksBuiltInAndConfiguredKeysAndDropsLineBreaks() {
        String message = "{\"ip\":\"{}\",\"countryCode\":\"{}\",\"note\":\"x\"}\r\nforged line%0a";
        assertEquals("{\"ip\":\"10.1.2.***\",\"countryCode\":\"C*\",\"note\":\"x\"}forged line",
            new SensitiveDataConverter().convert(event(message, "10.1.2.3", "CN")));
        // the IP mask is longer than the value, and the second key is still found
        assertEquals("from ip=10.1.2.***, to ip=10.9.8.***",
            new SensitiveDataConverter().convert(event("from ip=10.1.2.3, to ip=10.9.8.7")));
    }

    @Test
    void ipAlgorithmsAtTheirEdges() {
        assertEquals("10.0.0.***", new Ipv4AddressAlgorithm().execute("10.0.0.1"));
        assertEquals("*****", new Ipv4AddressAlgorithm().execute("1.2.3"));
        assertEquals("", new Ipv4AddressAlgorithm().execute(""));
        assertEquals("a:b:*:*", new Ipv6AddressAlgorithm().execute("a:b:c:d"));
        assertEquals("******", new Ipv6AddressAlgorithm().execute("fe80:1"));
        assertEquals("10.0.0.***", new IpAddressAlgorithm().execute("10.0.0.1"));
        assertEquals("fe80:1:ab**:**::*", new IpAddressAlgorithm().execute("fe80:1:abcd:12::5"));
        assertEquals("******", new IpAddressAlgorithm().execute(".1.2.3"));
    }

    @Test
    void macEmailImeiAndMobileAtTheirEdges() {
        assertEquals("********", new MacAddressAlgorithm().execute("00:1A:2B"));
        assertEquals("00-**-**", new MacAddressAlgorithm().execute("00-1A-2B"));
        assertEquals("*****", new EmailAlgorithm().execute("alice"));
        assertEquals("*@*.cn", new EmailAlgorithm().execute("a@b.cn"));
        assertEquals("****", new ImeiAlgorithm().execute("1234"));
        assertEquals("***", new ImeiAlgorithm().execute("123"));
        assertEquals("*******", new MobileAlgorithm().execute("1234567"));
        assertEquals("123*4567", new MobileAlgorithm().execute("12384567"));
    }

    @Test
    void maskHalfThreeQuarterAndPerCharAtTheirEdges() {
        assertEquals("***", new MaskAlgorithm().execute("abc"));
        assertNull(new MaskAlgorithm().execute(""));
        assertEquals("abc***", new HalfFuzzyAlgorithm().execute("abcdef"));
        assertEquals("ab***", new HalfFuzzyAlgorithm().execute("abcde"));
        assertEquals("*", new HalfFuzzyAlgorithm().execute("a"));
        assertEquals("abcde****", new ThreeQuarterAlgorithm().execute("abcdefghi"));
        assertEquals("abcdefghi*****", new ThreeQuarterAlgorithm().execute("abcdefghijklmn"));
        assertEquals("**", new ThreeQuarterAlgorithm().execute("ab"));
        assertEquals("*b*d*f", new PerCharMaskAlgorithm().execute("abcdef"));
        assertEquals("*", new PerCharMaskAlgorithm().execute("a"));
    }
}
