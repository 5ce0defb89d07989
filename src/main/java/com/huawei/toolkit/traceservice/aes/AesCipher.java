/*
 * Encrypts and decrypts text with AES in GCM mode using a 128-bit tag, taking the key as a hex
 * string. Encryption turns content into UTF-8 bytes, draws a fresh 12-byte IV from HexUtil, runs
 * the cipher and returns the IV's hex followed by the hex of ciphertext plus tag. Decryption
 * reverses this: it hex-decodes the key, splits the input into its first 24 hex characters as IV
 * and the rest as ciphertext, and decodes the plaintext as UTF-8. Every failure path logs and
 * returns an empty string or array instead of throwing.
 */
package com.huawei.toolkit.traceservice.aes;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AesCipher
 */
public class AesCipher implements ICipher {
    private static final Logger logger = LoggerFactory.getLogger(AesCipher.class);
    private static final String AES = "AES";
    private static final String CIPHER_ALGORITHM_GCM = "AES/GCM/NoPadding";
    /**
     * Minimum decoded key size in bytes, so at least 32 hex characters; 24- and 32-byte keys also
     * pass, while other lengths above 16 make cipher init throw InvalidKeyException, which ends in
     * an empty result.
     */
    private static final int AES_GCM_KEY_LEN = 16;
    private static final int AES_GCM_IV_LEN = 12;
    private static final int GCM_PARAM_LEN = 128;
    /**
     * Hex characters per byte; together with AES_GCM_IV_LEN it gives the 24-character IV prefix.
     */
    private static final int HEX_CHARS_PER_BYTE = 2;
    /**
     * Minimum length of a whole ciphertext string accepted by splitIvAndMsg; shorter input yields
     * empty arrays.
     */
    private static final int AES_IV_HEX_STR_LENGTH = 32;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * decrypt
     *
     * @param key key
     * @param content content
     * @return String
     */
    @Override
    public String decrypt(String key, String content) {
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        // Decoding is lenient, so non-hex characters become zero nibbles rather than errors.
        byte[] secretkey = HexUtil.hexString2ByteArray(key);
        if (secretkey.length < AES_GCM_KEY_LEN) {
            logger.error("decrypt key error: {} key length less than {} bytes.", 1, AES_GCM_KEY_LEN);
            return "";
        }
        // The entry's key holds the IV bytes and its value the ciphertext bytes.
        Map.Entry<byte[], byte[]> ivAndData = splitIvAndMsg(content);
        return decrypt(secretkey, ivAndData.getKey(), ivAndData.getValue());
    }

    /**
     * get IV
     *
     * @param src src
     * @return iv
     */
    private static String getIv(String src) {
        // Requires 24 hex characters (12 bytes) and returns exactly that prefix.
        if (StringUtils.isEmpty(src) || src.length() < HEX_CHARS_PER_BYTE * AES_GCM_IV_LEN) {
            logger.error("IV is invalid.");
            return "";
        }
        return src.substring(0, HEX_CHARS_PER_BYTE * AES_GCM_IV_LEN);
    }

    /**
     * get EncryptWord
     *
     * @param src src
     * @return String
     */
    private static String getEncryptWord(String src) {
        if (StringUtils.isEmpty(src) || src.length() < HEX_CHARS_PER_BYTE * AES_GCM_IV_LEN) {
            return "";
        }
        // Everything after the IV prefix is the GCM output, the ciphertext with its 16-byte tag
        // appended.
        return src.substring(HEX_CHARS_PER_BYTE * AES_GCM_IV_LEN);
    }

    /**
     * decrypt
     *
     * @param key key
     * @param iv iv
     * @param encryptedText encryptedText
     * @return String
     */
    private String decrypt(final byte[] key, final byte[] iv, final byte[] encryptedText) {
        // Empty arrays arrive here when splitIvAndMsg rejected short input, so that case ends in
        // an empty string.
        if (key.length == 0 || iv.length == 0 || encryptedText.length == 0) {
            logger.warn("aesDecrypt: parameter exception");
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_GCM);
            SecretKeySpec secretkey = new SecretKeySpec(key, AES);
            GCMParameterSpec ivspec = new GCMParameterSpec(GCM_PARAM_LEN, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretkey, ivspec);

            // doFinal checks the tag before returning plaintext; a wrong key or altered data
            // raises AEADBadTagException, a BadPaddingException subtype caught below.
            return new String(cipher.doFinal(encryptedText), UTF_8);
        } catch (NoSuchAlgorithmException e) {
            logger.error("aesDecrypt(): getInstance - No such algorithm,transformation");
        } catch (InvalidKeyException e) {
            logger.error("aesDecrypt(): init - Invalid key!");
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("aesDecrypt(): init - Invalid algorithm parameters !");
        } catch (NoSuchPaddingException e) {
            logger.error("aesDecrypt():  No such filling parameters ");
        } catch (BadPaddingException e) {
            logger.error("aesDecrypt(): False filling parameters!");
        } catch (IllegalBlockSizeException e) {
            logger.error("aesDecrypt(): doFinal - The provided block is not filled with");
        }
        return "";
    }

    /**
     * encrypt
     *
     * @param key key
     * @param iv iv
     * @param text text
     * @return encryptedByteData
     */
    private String encrypt(String key, byte[] iv, final byte[] text) {
        if (null == text || null == key || null == iv || 0 == iv.length) {
            return "";
        }

        byte[] keyBytes = HexUtil.hexString2ByteArray(key);
        byte[] encryptedByteData = encryptByte(keyBytes, iv, text);
        if (encryptedByteData.length == 0) {
            return "";
        }

        String hexIv = HexUtil.byteArray2HexString(iv);
        String hexEncrypted = HexUtil.byteArray2HexString(encryptedByteData);
        // Example: a 12-byte IV gives 24 hex characters, and a 5-byte text gives 21 bytes of
        // output (5 plus the 16-byte tag), i.e. 42 hex characters, 66 in total.
        return hexIv + hexEncrypted;
    }

    /**
     * encryptByte
     *
     * @param key key
     * @param iv iv
     * @param dataBytes dataBytes
     * @return bytes
     */
    private byte[] encryptByte(final byte[] key, final byte[] iv, final byte[] dataBytes) {
        if (key == null || key.length == 0 || null == iv || 0 == iv.length) {
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_GCM);
            SecretKeySpec keyspec = new SecretKeySpec(key, AES);
            GCMParameterSpec ivspec = new GCMParameterSpec(GCM_PARAM_LEN, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            // In this mode the result is the ciphertext, the same length as the input, followed by
            // the 128-bit tag.
            return cipher.doFinal(dataBytes);
        } catch (NoSuchAlgorithmException e) {
            logger.error("aesEncryptByte(): getInstance - No such algorithm,transformation");
            return new byte[0];
        } catch (InvalidKeyException e) {
            logger.error("aesEncryptByte(): init - Invalid key!");
            return new byte[0];
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("aesEncryptByte(): init - Invalid algorithm parameters !");
            return new byte[0];
        } catch (NoSuchPaddingException e) {
            logger.error("aesEncryptByte(): No such filling parameters ");
            return new byte[0];
        } catch (BadPaddingException e) {
            logger.error("aesEncryptByte(): False filling parameters!");
            return new byte[0];
        } catch (IllegalBlockSizeException e) {
            logger.warn("aesEncryptByte(): doFinal - The provided block is not filled with");
            return new byte[0];
        }
    }

    /**
     * splitIvAndMsg
     *
     * @param hexStr hexStr
     * @return entry
     */
    private Map.Entry<byte[], byte[]> splitIvAndMsg(String hexStr) {
        // Input shorter than 32 hex characters gives two empty arrays, which the private decrypt
        // rejects.
        if (hexStr == null || hexStr.equals("") || hexStr.length() < AES_IV_HEX_STR_LENGTH) {
            return new AbstractMap.SimpleEntry<>(new byte[0], new byte[0]);
        }

        String ivStr = getIv(hexStr);
        String cryptedMsg = getEncryptWord(hexStr);

        return new AbstractMap.SimpleEntry<>(HexUtil.hexString2ByteArray(ivStr),
            HexUtil.hexString2ByteArray(cryptedMsg));
    }

    @Override
    public String encrypt(String key, byte[] content) {
        // A new random IV for each call matters because GCM must never reuse an IV under one key.
        return encrypt(key, HexUtil.generateRandomIv(), content);
    }

    /**
     * encrypt
     *
     * @param key key
     * @param content content
     * @return String
     */
    @Override
    public String encrypt(String key, String content) {
        // An empty key or content returns an empty string before any IV is drawn.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(content)) {
            logger.error("encrypt: key or content is null");
            return "";
        }
        try {
            return encrypt(key, content.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            logger.error("Unsupported Encoding Exception : utf-8");
            return "";
        }
    }
}
