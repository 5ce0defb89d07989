/*
 * Converts between byte arrays and hex strings, and draws random keys and GCM IVs from the shared
 * SecureRandomUtil source. AesCipher relies on it for every key, IV and ciphertext conversion.
 * Encoding writes lowercase, and decoding accepts either case.
 */
package com.huawei.toolkit.traceservice.aes;

import com.huawei.space.trace.util.SecureRandomUtil;

import java.security.SecureRandom;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HexUtil
 */
public abstract class HexUtil {
    /**
     * 12 bytes, the IV size AesCipher splits off as 24 hex characters.
     */
    public static final int AES_IV_LENGTH = 12;
    private static final Logger logger = LoggerFactory.getLogger(HexUtil.class);
    private static final char[] HEX_CHAR_TABLE =
        new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * byteArray2HexString
     *
     * @param byteArray byteArray
     * @return sb
     */
    static String byteArray2HexString(byte[] byteArray) {
        if (null == byteArray || 0 == byteArray.length) {
            logger.warn("byteArray is empty");
            return "";
        }
        StringBuilder hex = new StringBuilder(2 * byteArray.length);
        for (byte by : byteArray) {
            // Masking before shifting keeps indexes in 0 to 15 despite sign extension: byte 0xA5
            // is -91, (-91 & 0xf0) >> 4 is 10 and -91 & 0x0f is 5, giving "a5".
            hex.append(HEX_CHAR_TABLE[(by & 0xf0) >> 4]).append(HEX_CHAR_TABLE[by & 0x0f]);
        }
        return hex.toString();
    }

    /**
     * AES Random key
     *
     * @param length length
     * @return String
     */
    static String initAESRandomKey(int length) {
        long beginTime = System.currentTimeMillis();
        SecureRandom random = SecureRandomUtil.getInstance();
        // A key of length bytes comes back as 2 × length hex characters.
        byte[] key = new byte[length];
        random.nextBytes(key);
        logger.info("initAESRandomKey end ms:{}", System.currentTimeMillis() - beginTime);
        return byteArray2HexString(key);
    }

    /**
     * IV Random
     *
     * @return byte[]
     */
    static byte[] generateRandomIv() {
        long beginTime = System.currentTimeMillis();
        SecureRandom random = SecureRandomUtil.getInstance();
        byte[] ivParameter = new byte[AES_IV_LENGTH];
        random.nextBytes(ivParameter);
        logger.info("generateRandomIv end ms:{}", System.currentTimeMillis() - beginTime);
        return ivParameter;
    }

    /**
     * hex to byte
     *
     * @param hexString hexString
     * @return bytes
     */
    static byte[] hexString2ByteArray(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return new byte[0];
        }
        String upperHexString = hexString.toUpperCase(Locale.ENGLISH);
        // An odd-length string drops its last character, e.g. "abc" gives the single byte 0xAB.
        int length = hexString.length() / 2;

        char[] hexChars = upperHexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // Example: "A5" gives 10 << 4 | 5 = 165, stored as byte -91.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        int index = "0123456789ABCDEF".indexOf(c);
        // Characters outside 0-9 and A-F map to 0, so "G1" decodes to 0x01.
        if (index == -1) {
            return 0;
        }
        return (byte) index;
    }

}
