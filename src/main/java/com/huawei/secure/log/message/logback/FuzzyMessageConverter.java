/*
 * Renders a logback event's message with masked arguments, as a message converter. MessageUtil
 * rewrites the raw pattern, recording anonymization types by position, and masks the event's
 * arguments to match. The result is then formatted with SLF4J's MessageFormatter.
 */
package com.huawei.secure.log.message.logback;

import ch.qos.logback.classic.pattern.MessageConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.huawei.secure.log.fuzzy.MessageUtil;
import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.helpers.MessageFormatter;

public class FuzzyMessageConverter extends MessageConverter {

    @Override
    public String convert(ILoggingEvent event) {
        Map<Integer, AnonymousType> indicates = new HashMap<>();
        String messagePattern = MessageUtil.getInstance().reformMessagePattern(event.getMessage(), indicates);
        Object[] args = event.getArgumentArray();
        MessageUtil.getInstance().fuzzyParams(indicates, args);
        return getFormattedMessage(messagePattern, args);
    }

    private String getFormattedMessage(String message, Object[] argumentArray) {
        // Events logged without arguments have a null array; the rewritten pattern is then
        // returned unformatted, with any placeholders left as written.
        if (argumentArray != null) {
            return MessageFormatter.arrayFormat(message, argumentArray).getMessage();
        } else {
            return message;
        }
    }
}
