package com.huawei.toolkit.traceservice.aes;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PBKDF2 密钥派生
 */
public final class EncryptUtil {
    private static final Logger logger = LoggerFactory.getLogger(EncryptUtil.class);
    private static final String PBKDF2_WITH_HMAC_SHA256 = "PBKDF2WithHmacSHA256";
    private static final int PBKDF_TIMES = 10000;

    /**
     * 256 bits, so the hex result decodes to a 32-byte AES key.
     */
    private static final int KEY_LENGTH = 256;

    private EncryptUtil() {
    }

    /**
     * pBKDFEncrypt
     *
     * @param password password
     * @param salt salt
     * @return the derived key as lower-case hex, or "" on failure
     */
    public static String pBKDFEncrypt(char[] password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF_TIMES, KEY_LENGTH);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBKDF2_WITH_HMAC_SHA256);
            return HexUtil.byteArray2HexString(factory.generateSecret(spec).getEncoded());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            logger.error("pBKDFEncrypt failed");
            return "";
        }
    }
}
