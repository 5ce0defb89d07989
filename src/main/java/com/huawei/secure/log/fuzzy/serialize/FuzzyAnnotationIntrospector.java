/*
 * Makes Jackson serialize FuzzyMessage-annotated members through a FuzzyMessageSerializer, so
 * their values are masked in JSON output. findSerializer takes annotated values that are
 * primitives, wrappers or strings. findContentSerializer takes annotated arrays, collections, and
 * maps whose value type is scalar, string, array or collection. Any other annotated type, and
 * every unannotated one, falls through to the standard Jackson lookup.
 */
package com.huawei.secure.log.fuzzy.serialize;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.huawei.secure.log.fuzzy.annotation.FuzzyMessage;

import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.ClassUtils;

public class FuzzyAnnotationIntrospector extends JacksonAnnotationIntrospector {

    /**
     * The constant serialVersionUID.
     */
    private static final long serialVersionUID = -140813930654970624L;

    @Override
    public Object findContentSerializer(Annotated annotated) {
        FuzzyMessage ann = _findAnnotation(annotated, FuzzyMessage.class);
        if (ann != null) {
            // The serializer is built only when the type check passes; an empty result makes the
            // standard lookup run as if the annotation were absent.
            Optional<Object> ser =  getContentFuzzySerializer(annotated, () -> new FuzzyMessageSerializer(ann));
            if(ser.isPresent()) return ser.get();
        }
        return super.findContentSerializer(annotated);
    }

    private Optional<Object> getContentFuzzySerializer(Annotated annotated, Supplier<Object> supplier) {
        JavaType type = annotated.getType();
        // Scalar and string types also get a content serializer here, alongside the one
        // findSerializer returns for them.
        if(ClassUtils.isPrimitiveOrWrapper(type.getRawClass())|| type.isTypeOrSubTypeOf(String.class)){
            return Optional.ofNullable(supplier.get());
        }
        if(type.isArrayType() || type.isCollectionLikeType()){
            return Optional.ofNullable(supplier.get());
        }

        // Only the map's value type is checked: Map<String, Integer> and Map<String, List<String>>
        // qualify, while Map<String, SomeBean> does not. Keys are left to findKeySerializer, which
        // adds nothing of its own.
        if(type.isMapLikeType()){
            MapLikeType mapType =(MapLikeType) type;
            JavaType ctype=mapType.getContentType();
            if(ClassUtils.isPrimitiveOrWrapper(ctype.getRawClass())|| ctype.isTypeOrSubTypeOf(String.class)){
                return Optional.ofNullable(supplier.get());
            }

            if(ctype.isArrayType() || ctype.isCollectionLikeType()){
                return Optional.ofNullable(supplier.get());
            }
        }

        return Optional.empty();
    }

    @Override
    public Object findSerializer(Annotated annotated) {
        FuzzyMessage ann = _findAnnotation(annotated, FuzzyMessage.class);
        JavaType type = annotated.getType();
        // 当注解且为基本类型 直接标记注解
        if (ann != null && ( ClassUtils.isPrimitiveOrWrapper(type.getRawClass()) || type.isTypeOrSubTypeOf(String.class))) {
            // Arrays and collections do not match this check, so their outer value keeps the
            // default serializer and their elements are handled by findContentSerializer.
            return new FuzzyMessageSerializer(ann);
        }
        return super.findSerializer(annotated);
    }

    @Override
    public Object findKeySerializer(Annotated annotated) {
        return super.findKeySerializer(annotated);
    }

}
