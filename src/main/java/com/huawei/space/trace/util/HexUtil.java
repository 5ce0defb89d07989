/*
 * Hex encoding and decoding, plus random 12-byte IVs, for the util package. byteArray2HexString
 * maps each nibble through HEX_CHAR_TABLE. hexString2ByteArray uppercases its input so both letter
 * cases decode, and a character outside 0-9A-F decodes as 0 instead of failing. A null or empty
 * input gives an empty result in both directions.
 */
package com.huawei.space.trace.util;

import java.security.SecureRandom;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 十六进制编解码
 *
 */
public abstract class HexUtil {
    /**
     * 初始向量 iv长度为12
     */
    public static final int AES_IV_LENGTH = 12;

    private static final Logger LOG = LoggerFactory.getLogger(HexUtil.class);

    /**
     * 字符0-F对应的byte
     */
    private static final char[] HEX_CHAR_TABLE =
        {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 生成随机的向量参数
     *
     * @return 随机的向量参数
     */
    static byte[] generateRandomIv() {
        // Times the draw from the shared DRBG; the first call also pays for creating the DRBG.
        long beginTime = System.currentTimeMillis();
        SecureRandom random = SecureRandomUtil.getInstance();
        byte[] ivParameter = new byte[AES_IV_LENGTH];
        random.nextBytes(ivParameter);
        LOG.info("generateRandomIv end ms:{}", System.currentTimeMillis() - beginTime);
        return ivParameter;
    }

    /**
     * byte数组转十六进制String
     *
     * @param byteArray byte数组
     * @return byteArray的十六进制String表示
     */
    static String byteArray2HexString(byte[] byteArray) {
        if (null == byteArray || 0 == byteArray.length) {
            LOG.warn("byteArray is empty");
            return "";
        }

        StringBuilder hex = new StringBuilder(2 * byteArray.length);
        for (byte by : byteArray) {
            // Masking with 0xF0 before the shift keeps sign bits out. Byte -1 widens to
            // 0xFFFFFFFF, masks to 0xF0 and shifts to 15, and its low nibble is also 15, so both
            // indices stay within 0-15.
            hex.append(HEX_CHAR_TABLE[(by & 0XF0) >> 4]).append(HEX_CHAR_TABLE[by & 0X0F]);
        }
        return hex.toString();
    }

    /**
     * hex字符转换为byte
     *
     * @param ch char
     * @return hex char 对应的byte
     */
    private static byte charToByte(char ch) {
        // 0-F的byte范围是0-15
        final String hexUpperCase = "0123456789ABCDEF";
        // 如果ch ≠ 0-F
        if (hexUpperCase.indexOf(ch) == -1) {
            return 0;
        }
        return (byte) hexUpperCase.indexOf(ch);
    }

    /**
     * 十六进制字符串转byte数组
     *
     * @param hexString 十六进制字符串
     * @return 转化后的byte数组
     */
    static byte[] hexString2ByteArray(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return new byte[0];
        }
        String upperHexString = hexString.toUpperCase(Locale.ENGLISH);
        // Two characters make one byte, so the output length is half the input length, rounded
        // down.
        int length = hexString.length() / 2;
        char[] hexChars = upperHexString.toCharArray();
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // For "3c": it is uppercased to "3C", and 3 << 4 | 12 gives 60.
            data[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return data;
    }
}
