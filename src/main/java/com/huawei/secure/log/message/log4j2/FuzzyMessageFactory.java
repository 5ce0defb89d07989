/*
 * Builds log4j2 messages with masked arguments. MessageUtil rewrites the pattern and fills a map
 * from integer positions to anonymization types. It then masks the matching arguments before a
 * ParameterizedMessage is formed from the rewritten pattern.
 */
package com.huawei.secure.log.message.log4j2;

import com.huawei.secure.log.fuzzy.MessageUtil;
import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.message.AbstractMessageFactory;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * 脱敏类型自定义的日志接口
 *
 */
public class FuzzyMessageFactory extends AbstractMessageFactory {

    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = 434510546401440161L;

    @Override
    public Message newMessage(String messagePattern, Object... args) {
        // A new map for each call keeps the marks of one message apart from the next, because the
        // MessageUtil instance is shared.
        Map<Integer, AnonymousType> indicates = new HashMap<>();
        messagePattern = MessageUtil.getInstance().reformMessagePattern(messagePattern, indicates);
        // Must follow reformMessagePattern, which fills the map read here; the result is not used,
        // so masking reaches the message only through changes made to args itself.
        MessageUtil.getInstance().fuzzyParams(indicates, args);
        return new ParameterizedMessage(messagePattern, args);
    }
}
