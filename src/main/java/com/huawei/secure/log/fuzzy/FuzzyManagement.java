/*
 * Keeps one global registry that maps a single-character symbol to an anonymization algorithm and
 * its type, and one shared Jackson ObjectMapper. The static block fills both maps from
 * EmbeddedType, and ExtendConfig adds caller-defined enum types to the same static maps.
 * anonymous() and getAnonymousTypeBySymbol() then look up those symbols.
 */
package com.huawei.secure.log.fuzzy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.secure.log.fuzzy.anonymous.AnonymousAlgorithm;
import com.huawei.secure.log.fuzzy.anonymous.type.AnonymousType;
import com.huawei.secure.log.fuzzy.anonymous.type.EmbeddedType;
import com.huawei.secure.log.fuzzy.serialize.FuzzyAnnotationIntrospector;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 脱敏通用管控
 *
 */
public class FuzzyManagement {
    /**
     * Both registration paths, the static block and addExtend, write each symbol into this map and
     * ANONYMOUSTYPEMAP together, so the two maps hold the same symbols.
     */
    private static final ConcurrentMap<Character, AnonymousAlgorithm> ALGORITHMMAP = new ConcurrentHashMap<>();
    private static final ConcurrentMap<Character, AnonymousType> ANONYMOUSTYPEMAP = new ConcurrentHashMap<>();
    /**
     * Set up once in the static block and handed out by getObjectMapper(), so any change to its
     * settings affects every caller.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.setAnnotationIntrospector(new FuzzyAnnotationIntrospector());
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Embedded types without an algorithm are not registered. For their symbols anonymous()
        // returns the input unchanged, and getAnonymousTypeBySymbol() returns NORMALIZED.
        Arrays.stream(EmbeddedType.values())
                .filter(embeddedType -> embeddedType.getAlgorithm() != null)
                .forEach(embeddedType -> {
                    ALGORITHMMAP.put(embeddedType.getSymbol(), embeddedType.getAlgorithm());
                    ANONYMOUSTYPEMAP.put(embeddedType.getSymbol(),embeddedType);
                });
    }

    public static ExtendConfig getExtendConfig() {
        return new ExtendConfig();
    }

    public static ObjectMapper getObjectMapper() {
        return mapper;
    }

    public static AnonymousAlgorithm getAnonymousAlgorithm(char symbol) {
        return ALGORITHMMAP.get(symbol);
    }

    public static String anonymous(AnonymousType type, String input) {
        return anonymous(type.getSymbol(), input);
    }

    /**
     * An unregistered symbol returns the input unmodified. A registered algorithm decides for
     * itself how null or empty input is handled.
     */
    public static String anonymous(char symbol, String input) {
        Optional<AnonymousAlgorithm> optional = Optional.ofNullable(ALGORITHMMAP.get(symbol));
        if (optional.isPresent()) {
            return optional.get().execute(input);
        }
        return input;
    }

    public static AnonymousType getAnonymousTypeBySymbol(char symbol) {
        return ANONYMOUSTYPEMAP.getOrDefault(symbol,EmbeddedType.NORMALIZED);
    }

    /**
     * 用户自定义脱敏算法
     */
    public static class ExtendConfig {
        /**
         * Enums that do not implement AnonymousType are skipped without error. The method returns
         * this so calls can be chained.
         */
        public ExtendConfig addExtend(Enum<?>... extendTypes) {
            Arrays.stream(extendTypes)
                    .filter(extendType -> extendType instanceof AnonymousType)
                    .forEach(extendType -> {
                        char symbol = ((AnonymousType) extendType).getSymbol();
                        AnonymousAlgorithm algorithm = ((AnonymousType) extendType).getAlgorithm();

                        // Throws if the symbol is already registered, either by an embedded type
                        // or by an earlier extension. Enums are handled one at a time, so those
                        // processed before a rejected duplicate stay registered.
                        ALGORITHMMAP.computeIfPresent(symbol, ((symbol1, anonymousAlgorithm) -> {
                            throw new RuntimeException("Anonymous type already exist, symbol=" + symbol);
                        }));
                        ANONYMOUSTYPEMAP.computeIfPresent(symbol, ((symbol1, anonymousType) -> {
                            throw new RuntimeException("Anonymous type already exist, symbol=" + symbol);
                        }));

                        ALGORITHMMAP.putIfAbsent(symbol, algorithm);
                        ANONYMOUSTYPEMAP.putIfAbsent(symbol, (AnonymousType) extendType);
                    });
            return this;
        }
    }
}
