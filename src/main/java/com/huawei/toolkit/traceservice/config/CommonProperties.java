/*
 * Loads the common.properties classpath resource once, during class initialization, into a static
 * Properties table that getProperty reads by key; the private constructor keeps the class from
 * being instantiated.
 */
package com.huawei.toolkit.traceservice.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共的配置信息
 *
 */
public class CommonProperties {
    private static final Logger logger = LoggerFactory.getLogger(CommonProperties.class);

    private static Properties properties;

    static {
        properties = new Properties();
        doLoadFile();
    }

    private CommonProperties() {
    }

    private static void doLoadFile() {
        ClassLoader classLoader = CommonProperties.class.getClassLoader();
        // With no class loader the table stays empty, and every lookup returns null.
        if (null == classLoader) {
            return;
        }
        try (InputStream inputStream = classLoader.getResourceAsStream("common.properties")) {
            properties.load(inputStream);
        } catch (IOException e) {
            logger.error("load properties file error");
        }
    }

    /**
     * Returns null for a key missing from the file, or when loading failed or was skipped.
     */
    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
