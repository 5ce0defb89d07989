/*
 * Masks a single value by turning it into text and passing it to FuzzyManagement with the symbol
 * of the annotation's anonymization type, then writes the masked result. The type is resolved
 * once, when the serializer is constructed, and is not looked up again for each value.
 */
package com.huawei.secure.log.fuzzy.serialize;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.huawei.secure.log.fuzzy.FuzzyManagement;
import com.huawei.secure.log.fuzzy.annotation.FuzzyMessage;
import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;

import java.io.IOException;

/**
 *  在日志输出json的序列化时候将原始数据转化为脱敏后的数据
 *
 */
public class FuzzyMessageSerializer extends JsonSerializer<Object> {
    /**
     * 脱敏类型
     */
    protected AnonymousType mode;

    /**
     * 脱敏注解
     */
    protected FuzzyMessage annotation;

    /**
     * Instantiates a new Fuzzy message serializer.
     *
     * @param annotation the annotation
     */
    public FuzzyMessageSerializer(FuzzyMessage annotation) {
        this.mode = FuzzyManagement.getAnonymousTypeBySymbol(annotation.fuzzyType());
        this.annotation = annotation;
    }

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // String.valueOf turns numbers into their decimal text, and a null reference into the text
        // null, before masking.
        gen.writeObject(FuzzyManagement.anonymous(mode.getSymbol(), String.valueOf(value)));
    }
}
