/*
 * Strips line breaks from each formatted Logback message and masks the values written after
 * sensitive keys. The constructor fills a map from lowercase key to anonymization type, first from
 * a built-in list and then from the "log.sensitive.field" property, and later calls only read that
 * map. For each message, convert removes CR/LF, runs a quick character check against the keys,
 * then finds every standalone occurrence of each key. It locates the value after ':' or '=' and
 * replaces it with the output of that key's algorithm.
 */
package com.huawei.toolkit.traceservice.util;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;

import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SensitiveDataConverter extends MessageConverter {
    private static final String WORD_CHAR_REGEX = "[0-9a-zA-Z]";
    private static final int CUSTOMLEN = 2;
    private static final int NEGATIVE_ONE = -1;
    private static final String LINE_BREAK_REGEX = "\\r|%0d|%0a|\\n|%0A|%0D";

    /**
     * Each entry is "key:TYPE"; the key is lowercased and the type uppercased before
     * CustomAnonymousType.valueOf.
     */
    private static final String[] KEYSALGORITHM = {"userName:DEFAULT", "nationalCode:DEFAULT", "siteID:DEFAULT",
        "contactEmail:EMAIL", "ip:IP", "mac:MAC", "imei:IMEI", "country:DEFAULT", "email:EMAIL",
        "realName:DEFAULT", "contactPhone:MOBILE", "contactQQ:THREEQUARTER", "sessionId:THREEQUARTER",
        "userID:THREEQUARTER", "session:THREEQUARTER", "req:THREEQUARTER", "exception:EXCEPTION"
    };

    private final ConcurrentMap<String, AnonymousType> keyAnonymousMap = new ConcurrentHashMap<>();

    public SensitiveDataConverter() {
        ResourceBundle bundle;
        Arrays.stream(KEYSALGORITHM).forEach(anonymousKeys -> {
            String[] keyAlgorithm = StringUtils.split(anonymousKeys, ":");
            keyAnonymousMap.put(keyAlgorithm[0].toLowerCase(Locale.ENGLISH),
                CustomAnonymousType.valueOf(keyAlgorithm[1].toUpperCase(Locale.ENGLISH)));
        });
        try {
            bundle = ResourceBundle.getBundle("application-config");
        } catch (MissingResourceException e) {
            // The "application" bundle is read only when "application-config" is missing.
            bundle = ResourceBundle.getBundle("application");
        }
        if ((bundle != null) && bundle.containsKey("log.sensitive.field")) {
            String fields = bundle.getString("log.sensitive.field");
            // Whitespace is deleted before splitting, so "phone : MOBILE, token" yields
            // "phone:MOBILE" and "token".
            String[] customSensitiveKeys = StringUtils.deleteWhitespace(fields).split(",");
            Arrays.stream(customSensitiveKeys).forEach(anonymousKeys -> {
                String[] keyAlgorithm = StringUtils.split(anonymousKeys, ":");
                if (keyAlgorithm.length != 0) {
                    // Custom entries are put after the built-ins, so one with the same lowercase
                    // key replaces the built-in type; an entry without exactly two parts, such as
                    // "token", gets DEFAULT.
                    keyAnonymousMap.put(keyAlgorithm[0].toLowerCase(Locale.ENGLISH),
                        CustomAnonymousType.valueOf(keyAlgorithm.length == CUSTOMLEN
                            ? keyAlgorithm[1].toUpperCase(Locale.ENGLISH) : "DEFAULT"));
                }
            });
        }
    }

    @Override
    public String convert(ILoggingEvent event) {
        if (event == null) {
            return "";
        }
        String originMsg = event.getFormattedMessage();
        // Removes literal CR/LF and their percent-encoded forms, so each message stays on one log
        // line.
        Pattern pattern = Pattern.compile(LINE_BREAK_REGEX);
        Matcher matcher = pattern.matcher(originMsg);
        if (matcher.find()) {
            originMsg = matcher.replaceAll("");
        }
        if (containStrArray(originMsg, keyAnonymousMap.keySet())) {
            originMsg = comKeyConvert(originMsg);
        }
        return originMsg;
    }

    private boolean containStrArray(String inputStr, Set<String> keys) {
        // 判断字符串是否包含指定任一字符串
        for (String key : keys) {
            // containsOnly is true when every character of the key occurs somewhere in the
            // lowercased message, for example key "ip" for a message containing "pi", so exact
            // matching is left to maskValuesOfKey.
            if (StringUtils.containsOnly(key.toLowerCase(Locale.ENGLISH), inputStr.toLowerCase(Locale.ENGLISH))) {
                // true表示包含
                return true;
            }
        }
        // false表示不包含
        return false;
    }

    private String comKeyConvert(String msg) {
        String tempMsg = msg;
        // Keys are applied in map iteration order, each on the previous key's output.
        for (String key : keyAnonymousMap.keySet()) {
            tempMsg = maskValuesOfKey(tempMsg, key, NEGATIVE_ONE);
        }
        return tempMsg;
    }

    /**
     * Starting from index -1 makes the first search begin at position 0.
     */
    private String maskValuesOfKey(String tempMsg, String key, int index) {
        // 根据key脱敏
        String tempString = tempMsg;
        int indexV = index;
        int valueStart;
        do {
            // The search ignores case, runs over the message as masked so far, and each search
            // resumes one character past the previous hit.
            indexV = StringUtils.indexOfIgnoreCase(tempString, key, indexV + 1);
            if (indexV != -1) {
                // An occurrence followed by a letter or digit, as "ip" in "ipList", or one ending
                // the message, is skipped; the preceding character is not checked.
                if (isWordChar(tempString, key, indexV)) {
                    continue;
                }
                valueStart = getValueStartIndex(tempString, indexV + key.length());
                int valueEnd = getValueEndIndex(tempString, valueStart);
                // With no ':' or '=' after the key, valueStart equals the length and the method
                // returns without looking at later occurrences of this key.
                if (valueStart >= tempString.length()) {
                    return tempString;
                }
                valueEnd = Math.min(valueEnd, tempString.length());
                String subStr = tempString.substring(valueStart, valueEnd);
                subStr = sensitiveDeal(subStr, key);
                tempString = tempString.substring(0, valueStart) + subStr + tempString.substring(valueEnd);
            }
        } while (indexV != -1);
        return tempString;
    }

    private boolean isWordChar(String msg, String key, int index) {
        // 判断下一个字符串是否是a-z,A-Z,0-9，若是则不脱敏
        Pattern pattern = Pattern.compile(WORD_CHAR_REGEX);
        int nextChIndex = index + key.length();
        if (nextChIndex >= msg.length()) {
            return true;
        }
        char nextCh = msg.charAt(nextChIndex);
        Matcher match = pattern.matcher(String.valueOf(nextCh));
        return match.matches();
    }

    /**
     * Any characters between the key and the first ':' or '=' are passed over; returns the index
     * after the separator, past one opening quote, or msg.length() if none is found.
     */
    private int getValueStartIndex(String msg, int start) {
        int tempStart = start;
        while (tempStart < msg.length()) {
            char ch = msg.charAt(tempStart);
            if (ch == ':' || ch == '=') {
                tempStart++;
                if (tempStart >= msg.length()) {
                    break;
                }
                ch = msg.charAt(tempStart);
                if (ch == '"') {
                    tempStart++;
                }
                break;
            }
            tempStart++;
        }
        return tempStart;
    }

    /**
     * The value ends at ';', ',' or '}', at a quote that is the last character, or at a quote
     * followed by one of those; a quote followed by anything else stays in the value.
     */
    private int getValueEndIndex(String msg, int tempEnd) {
        int tempEndN = tempEnd;
        while (tempEndN < msg.length()) {
            char ch = msg.charAt(tempEndN);
            if (ch == '"' && (tempEndN + 1 != msg.length())) {
                char nextCh = msg.charAt(tempEndN + 1);
                if (!isEndChar(nextCh)) {
                    tempEndN++;
                    continue;
                }
                // Backslashes directly before the closing quote are left out, so in ab\"} the
                // value is "ab".
                tempEndN = backOverBackslashes(msg, tempEndN);
                break;
            } else if (ch == '"' || isEndChar(ch)) {
                break;
            }
            tempEndN++;
        }
        return tempEndN;
    }

    private boolean isEndChar(char ch) {
        return (ch == ';' || ch == ',' || ch == '}');
    }

    /**
     * Returns the index of the first backslash in the run directly before tempEnd, or tempEnd if
     * there is none.
     */
    private int backOverBackslashes(String msg, int tempEnd) {
        // 向前跳过紧邻的反斜杠
        int temp = tempEnd;
        int tempStart = tempEnd;
        while (tempStart > 0) {
            char preCh = msg.charAt(tempStart - 1);
            if (preCh == '\\') {
                tempStart--;
                temp--;
                continue;
            }
            break;
        }
        return temp;
    }

    private String sensitiveDeal(String subMsg, String key) {
        // 脱敏
        String tempStr;
        if (keyAnonymousMap.keySet().contains(key)) {
            tempStr = comStrDeal(key, subMsg);
        } else {
            tempStr = "";
        }
        return tempStr;
    }

    private String comStrDeal(String key, String str) {
        return keyAnonymousMap.get(key).getAlgorithm().execute(str);
    }
}
