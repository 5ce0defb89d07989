/*
 * Static helpers for OS detection, random request ids and a path character check. osName is read
 * from the os.name property once at class load and lowercased. isMac and isLinux therefore only
 * test substrings, and both return false if the property is absent.
 */
package com.huawei.space.trace.util;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CommonUtils {
    private static String osName = getOsName();

    private static final int MIN_HEX_LENGTH = 2;

    private static final int DEFAULT_SESSION_LEN = 48;

    private static final int DEFAULT_SESSION_LOWER = 0xff;

    private CommonUtils() {
    }

    /**
     * 判断是否是macOS系统
     *
     * @return 返回true时表示是macOS系统
     */
    public static boolean isMac() {
        if (StringUtils.isBlank(osName)) {
            return false;
        }

        return osName.contains("mac");
    }

    /**
     * 判断是否是linux系统
     *
     * @return true-是linux系统；false-不是linux系统
     */
    public static boolean isLinux() {
        if (StringUtils.isBlank(osName)) {
            return false;
        }

        return osName.contains("linux");
    }

    /**
     * 获取操作系统名称
     *
     * @return 操作系统名称
     */
    private static String getOsName() {
        osName = System.getProperty("os.name");

        if (null != osName) {
            osName = osName.toLowerCase(Locale.ENGLISH);
        }

        return osName;
    }

    /**
     * 获取业务请求id
     *
     * @return 返回业务请求id {@link String}
     */
    public static String getRequestId() {
        // Each id is 48 random bytes from the shared DRBG, each written as two hex digits, so ids
        // are always 96 characters long. Masking with 0xff turns byte -1 into 255, written "ff",
        // and a value of 5 is padded to "05".
        SecureRandom secureRandom = SecureRandomUtil.getInstance();
        byte[] sessionSeeds = new byte[DEFAULT_SESSION_LEN];
        secureRandom.nextBytes(sessionSeeds);
        StringBuilder sessionId = new StringBuilder();
        for (byte seed : sessionSeeds) {
            String hex = Integer.toHexString(DEFAULT_SESSION_LOWER & seed);
            if (hex.length() < MIN_HEX_LENGTH) {
                sessionId.append('0');
            }
            sessionId.append(hex);
        }
        return sessionId.toString();
    }

    /**
     * url校验
     *
     * @param path url参数
     * @return 校验是否通过 {@code BOOL}
     */
    public static boolean isValid(String path) {
        // Accepts one or more letters, digits, hyphens, underscores, tildes, slashes, backslashes
        // or colons. A dot, a space or an empty string makes the check fail.
        return Pattern.matches("^[-0-9A-Za-z_~\\\\\\/:]+$", path);
    }
}
