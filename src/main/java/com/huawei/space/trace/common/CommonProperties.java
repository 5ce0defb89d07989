/*
 * Loads a properties resource picked by the configured environment once, when the class is
 * initialized, and exposes four of its entries as constants. The resource name is the environment
 * from Configuration plus ".properties", read through this class's own class loader. GetUrlAddress
 * reads GRS_URL from here directly.
 */
package com.huawei.space.trace.common;

import com.huawei.space.trace.model.singleton.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * load properties
 *
 */
public class CommonProperties {
    private static final Logger LOG = LoggerFactory.getLogger(CommonProperties.class);

    /**
     * url address
     */
    public static final String GRS_URL;

    /**
     * rsa method
     */
    public static final String DEFAULT_RSA_ALGO;

    /**
     * jks file name
     */
    public static final String JKS_FILENAME;

    /**
     * upload log file url
     */
    public static final String UPLOAD_URL;

    private static final Properties PROPERTIES = new Properties();

    static {
        // This must run before the four getProperty calls, because they read PROPERTIES.
        // PROPERTIES is declared above this block, so it already exists when the block runs;
        // declaring it below would leave it null at this point.
        doLoadFile();
        GRS_URL = PROPERTIES.getProperty("spacetrace.grsUrl");
        DEFAULT_RSA_ALGO = PROPERTIES.getProperty("spacetrace.RsaAlgo");
        JKS_FILENAME = PROPERTIES.getProperty("spacetrace.grsKestoreFileName");
        UPLOAD_URL = PROPERTIES.getProperty("spacetrace.uploadUrl");
    }

    private CommonProperties() {
    }

    private static void doLoadFile() {
        // For example, an environment value of space-pro gives the resource name
        // space-pro.properties.
        String fileName = Configuration.getInstance().getEnv().concat(Constants.COMMON_CONFIG_SUFFIX);
        ClassLoader classLoader = CommonProperties.class.getClassLoader();
        // With no class loader, nothing is loaded and nothing is logged, so every constant stays
        // null.
        if (null == classLoader) {
            return;
        }
        // If the resource is not found, the error is logged and every field stays null.
        try (InputStream in = classLoader.getResourceAsStream(fileName)) {
            if (null == in) {
                LOG.error("load properties file error");
                return;
            }
            PROPERTIES.load(in);
        } catch (IOException e) {
            LOG.error("load properties file error");
        }
    }
}
