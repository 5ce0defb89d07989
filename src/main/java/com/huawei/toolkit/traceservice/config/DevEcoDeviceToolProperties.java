/*
 * Loads the bundled device-tool properties resource once, during class initialization, into a
 * static table that getProperty reads. A null class loader, a missing resource, a failed read and
 * a failed close are each reported through TraceExceptionCatch.catchError with their own
 * ErrorCode; none of them is rethrown here. The stream is closed in a finally block on every path
 * where it was opened.
 */
package com.huawei.toolkit.traceservice.config;

import com.huawei.toolkit.traceservice.exception.ErrorCode;
import com.huawei.toolkit.traceservice.exception.TraceExceptionCatch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * devEco-device-tool配置信息读取工具
 *
 */
public class DevEcoDeviceToolProperties {

    private static final Logger log = LoggerFactory.getLogger(DevEcoDeviceToolProperties.class);

    private static Properties properties;

    static {
        properties = new Properties();
        doLoadFile();
    }

    private static void doLoadFile() {
        ClassLoader classLoader = DevEcoDeviceToolProperties.class.getClassLoader();
        if (classLoader != null) {
            InputStream in = null;
            try {
                in = classLoader.getResourceAsStream("deveco-device-tool.properties");
                // A missing resource is reported like a failed read.
                if (in == null) {
                    throw new IOException("deveco-device-tool.properties not found");
                }
                properties.load(in);
            } catch (IOException ex) {
                log.error("load deveco-device-tool.properties error");
                TraceExceptionCatch.catchError(ErrorCode.LOAD_PROP_ERROR);
            } finally {
                // Runs on success and on failure; a close error is reported under its own code and
                // leaves any properties already loaded in place.
                safeCloseInputStream(in);
            }
        } else {
            // Without a class loader nothing is loaded, so every getProperty call returns null.
            TraceExceptionCatch.catchError(ErrorCode.CLASSLOADER_NULL);
        }

    }

    /**
     * 获取配置信息
     *
     * @param key
     * @return
     */
    public static String getProperty(String key) {
        // Returns null when the key is absent or loading failed; Configuration then logs this and
        // falls back to 0 or null.
        return properties.getProperty(key);
    }

    private static void safeCloseInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                TraceExceptionCatch.catchError(ErrorCode.LOAD_PROP_IO_CLOSE);
            }
        }
    }
}
