/*
 * Rewrites a log message pattern and anonymizes the arguments it refers to. reformMessagePattern
 * records each placeholder's argument position and anonymization type in a caller's map, and it
 * reduces fuzzy placeholders such as {x} to a plain {}. fuzzyParams then takes that map and
 * replaces the matching arguments in place. Simple values go through FuzzyManagement's algorithms,
 * and other objects become JSON through its shared ObjectMapper.
 */
package com.huawei.secure.log.fuzzy;

import com.fasterxml.jackson.databind.JavaType;
import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;
import com.huawei.secure.log.fuzzy.anonymous.type.EmbeddedType;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;

/**
 * 脱敏实现工具类
 *
 */
public final class MessageUtil {
    private static final char DELIM_START = '{';
    private static final char DELIM_STOP = '}';
    private static final char ESCAPE_CHAR = '\\';
    private static final int DEFAULT_STRING_BUILDER_SIZE = 255;

    /**
     * The single instance is created only when getInstance() first loads this holder class, and
     * JVM class initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final MessageUtil INSTANCE = new MessageUtil();
    }

    private MessageUtil() {
    }

    /**
     * Each thread reuses one buffer across calls. toString() copies the content, so a returned
     * pattern is unaffected when the buffer is later reused.
     */
    private final static ThreadLocal<StringBuilder> threadLocalStringBuilder
            = new ThreadLocal<>();

    public static MessageUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Example: "a {} b {x}" returns "a {} b {}". It puts 0→NORMALIZED and 1→the type registered
     * for x (NORMALIZED if x is unknown) into indicates, which is not cleared first.
     */
    public String reformMessagePattern(final String messagePattern, Map<Integer, AnonymousType> indicates) {
        if (messagePattern == null) {
            return null;
        }
        final int len = messagePattern.length();
        final StringBuilder buffer = getThreadLocalStringBuilder();

        int index = 0;
        boolean isEscaped = false;
        for (int i = 0; i < len; i++) {
            char curChar = messagePattern.charAt(i);
            if (curChar == ESCAPE_CHAR) {
                isEscaped = true;
            } else {
                if (isDelimPair(curChar, messagePattern, i) && !isEscaped) {
                    indicates.put(index++, EmbeddedType.NORMALIZED);
                } else if (isFuzzyDelimPair(curChar, messagePattern, i) && !isEscaped) {
                    indicates.put(index++, matchFuzzyDelimPair(messagePattern, i));
                    // Skips the symbol character. The '{' is still appended below and the '}' on
                    // the next pass, so the output keeps "{}".
                    i++;
                } else {
                    isEscaped = false;
                }
            }

            // The backslash is dropped only before a fuzzy placeholder. So "\{x}" becomes a
            // literal "{x}" with no index recorded, while "\{}" stays as written.
            if (isEscaped && messagePattern.length() > (i + 1) && isFuzzyDelimPair(messagePattern.charAt(i + 1), messagePattern, i + 1)) {
                continue;
            }

            buffer.append(curChar);
        }
        return buffer.toString();
    }

    public void fuzzyParams(Map<Integer, AnonymousType> indicates, Object... args) {
        if (Objects.isNull(args)) {
            return;
        }
        for (Map.Entry<Integer, AnonymousType> entry : indicates.entrySet()) {
            // Arguments are replaced by position, and the first entry whose index is at or beyond
            // args.length ends the loop.
            if (entry.getKey() >= args.length) {
                break;
            }

            try {
                args[entry.getKey()] = doFuzzy(args[entry.getKey()], entry.getValue());
            } catch (IndexOutOfBoundsException | IOException e) {
                // If serialization fails, the argument is replaced by the exception message and
                // the error does not propagate.
                args[entry.getKey()] = e.getMessage();
            }
        }
    }

    private Object doFuzzy(Object arg, AnonymousType mode) throws IOException {
        if (null == arg) {
            return null;
        }
        // Primitives, wrappers and strings are anonymized as text. For example, an Integer 42
        // becomes the algorithm's output for "42".
        if (ClassUtils.isPrimitiveOrWrapper(arg.getClass()) || (arg instanceof String)) {
            return FuzzyManagement.anonymous(mode.getSymbol(), String.valueOf(arg));
        } else {
            // A type whose symbol is the NUL character leaves complex objects as they are. Any
            // other type serializes them to a JSON String.
            if ('\0' == mode.getSymbol()) {
                return arg;
            }
            return FuzzyManagement.getObjectMapper().writeValueAsString(arg);
        }
    }

    private StringBuilder getThreadLocalStringBuilder() {
        StringBuilder buffer = threadLocalStringBuilder.get();
        if (buffer == null) {
            buffer = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);
            threadLocalStringBuilder.set(buffer);
        }
        buffer.setLength(0);
        return buffer;
    }

    private boolean isDelimPair(char curChar, String messagePattern, int curCharIndex) {
        return curChar == DELIM_START
                && messagePattern.length() > (curCharIndex + 1)
                && messagePattern.charAt(curCharIndex + 1) == DELIM_STOP;
    }

    /**
     * Matches three characters: '{', any single symbol character, then '}'.
     */
    private boolean isFuzzyDelimPair(char curChar, String messagePattern, int curCharIndex) {
        return curChar == DELIM_START
                && messagePattern.length() > (curCharIndex + 2)
                && messagePattern.charAt(curCharIndex + 2) == DELIM_STOP;
    }

    /**
     * If no character follows the brace, this returns NORMALIZED.
     */
    private AnonymousType matchFuzzyDelimPair(String messagePattern, int curCharIndex) {
        return messagePattern.length() > (curCharIndex + 1)
                ? FuzzyManagement.getAnonymousTypeBySymbol(messagePattern.charAt(curCharIndex + 1))
                : EmbeddedType.NORMALIZED;
    }

    /**
     * Map-like types never count as simple. Collections and arrays recurse into their element
     * type, so List<String> and int[][] count as simple but List<Map<String,String>> does not.
     */
    public boolean isPrimitiveOrString(JavaType javaType) {
        if (javaType.isMapLikeType()) {
            return false;
        }
        if (ClassUtils.isPrimitiveOrWrapper(javaType.getRawClass())
                || javaType.isTypeOrSubTypeOf(String.class)) {
            return true;
        }
        if (javaType.isCollectionLikeType() || javaType.isArrayType()) {
            return isPrimitiveOrString(javaType.getContentType());
        }
        return false;
    }
}
