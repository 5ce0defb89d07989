package com.huawei.space.trace.common;

/**
 * constants
 *
 */
public class Constants {
    /**
     * config file suffix
     */
    public static final String COMMON_CONFIG_SUFFIX = ".properties";

    /**
     * jks dir
     */
    public static final String JKS_DIR = "jks/";

    /**
     * SEPARATOR
     */
    public static final String SEPARATOR = "/";

    /**
     * default env
     */
    public static final String DEFAULT_ENV = "space-pro";

    /**
     * default country code
     */
    public static final String DEFAULT_COUNTRY_CODE = "CN";

    /**
     * trace file name head
     */
    public static final String TRACE_HEAD_FILE_NAME = "+++~!@##$_";

    /**
     * trace file name tail
     */
    public static final String TRACE_HEAD_FILE_NAME_UPLOADED = "_uploaded";

    /**
     * date format yyyyMMddHH
     */
    public static final String DATE_FORMAT_YYYYMMDDHH = "yyyyMMddHH";

    /**
     * max upload size
     */
    public static final int MAX_UPLOAD_SIZE = 50;

    /**
     * max keep log file days
     */
    public static final int MAX_KEEP_LOG_FILES_DAYS = 7;

    /**
     * log path
     */
    public static final String DEFAULT_PATH = "/home/devecospace/tmp/";

    /**
     * Holds only constants and is never instantiated.
     */
    private Constants() {
    }

}
