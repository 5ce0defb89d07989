/*
 * Encrypts and decrypts strings with AES-GCM under a hex-encoded key, and produces random hex
 * keys. Encryption decodes the key, encrypts with an IV from HexUtil.generateRandomIv and a
 * 128-bit tag, and returns the hex IV followed by the hex ciphertext. Decryption splits the first
 * 24 hex characters off as a 12-byte IV and decrypts the rest with the same key. Every failure,
 * from blank input to a rejected key or tag, ends in an empty string rather than an exception, so
 * an empty result means either failure or empty plaintext.
 */
package com.huawei.space.trace.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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
 * 加密相关的工具类
 */
public final class WorkKeyUtil {
    private static final Logger LOG = LoggerFactory.getLogger(WorkKeyUtil.class);
    private static final String AES = "AES";
    private static final String CIPHER_ALGORITHM_GCM = "AES/GCM/NoPadding";
    /**
     * AES秘钥的长度
     */
    private static final int AES_GCM_KEY_LEN = 16;

    /**
     * IV长度
     */
    private static final int AES_GCM_IV_LEN = 12;

    /**
     * Tag length in bits: GCM appends 16 tag bytes to every ciphertext and checks them on
     * decryption.
     */
    private static final int GCM_PARAM_LEN = 128;
    private static final int HEX_CHARS_PER_BYTE = 2;

    /**
     * 可分割的加密串的最小长度（16进制字符数）
     */
    private static final int AES_IV_HEX_STR_LENGTH = 32;

    /**
     * Decoded plaintext uses the same charset that aesEncrypt uses to encode, so text round-trips
     * unchanged.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private WorkKeyUtil() {
    }

    /**
     * 解密
     *
     * @param input 需要解密的数据
     * @param key   秘钥
     * @return 解密后的结果
     */
    public static String decrypt(String input, String key) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        // 32 hex characters decode to 16 bytes and pass; AES accepts only 16, 24 or 32 bytes, so
        // other lengths of at least 16 fail at cipher.init and return an empty string.
        byte[] secretkey = HexUtil.hexString2ByteArray(key);
        if (secretkey.length < AES_GCM_KEY_LEN) {
            LOG.error("decrypt key error: 1 key length less than 16 bytes.");
            return "";
        }
        // Input under 32 characters splits into two empty arrays, which the length check in the
        // private decrypt turns into an empty string.
        Map.Entry<byte[], byte[]> ivAndData = splitIvAndMsg(input);
        return decrypt(secretkey, ivAndData.getKey(), ivAndData.getValue());
    }

    /**
     * AES解密
     *
     * @param secretkey     密钥
     * @param iv            iv值(12位)
     * @param encryptedText 密文
     * @return 解密后的信息
     */
    private static String decrypt(byte[] secretkey, byte[] iv, byte[] encryptedText) {
        if (secretkey.length == 0 || iv.length == 0 || encryptedText.length == 0) {
            LOG.warn("aesDecrypt: parameter exception");
            return "";
        }
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(CIPHER_ALGORITHM_GCM);
            // 使用密钥初始化，设置为解密模式
            SecretKeySpec secretkeyspec = new SecretKeySpec(secretkey, AES);
            GCMParameterSpec ivspec = new GCMParameterSpec(GCM_PARAM_LEN, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretkeyspec, ivspec);
            // A wrong key or altered data fails the tag check with AEADBadTagException, a subclass
            // of BadPaddingException, caught below.
            return new String(cipher.doFinal(encryptedText), UTF_8);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("aesDecrypt(): getInstance - No such algorithm,transformation");
        } catch (InvalidKeyException e) {
            LOG.error("aesDecrypt(): init - Invalid key!");
        } catch (InvalidAlgorithmParameterException e) {
            LOG.error("aesDecrypt(): init - Invalid algorithm parameters !");
        } catch (NoSuchPaddingException e) {
            LOG.error("aesDecrypt():  No such filling parameters ");
        } catch (BadPaddingException e) {
            LOG.error("aesDecrypt(): False filling parameters!");
        } catch (IllegalBlockSizeException e) {
            LOG.error("aesDecrypt(): doFinal - The provided block is not filled with");
        }
        return "";
    }

    /**
     * 分割iv字符串和密文字符串
     *
     * @param hexStr 待分割的字符串
     * @return iv和密文的byte[]
     */
    private static Map.Entry<byte[], byte[]> splitIvAndMsg(String hexStr) {
        // Encrypting "hello" gives 5 data bytes plus 16 tag bytes, 42 hex characters; after the
        // 24-character IV, the input is 66 characters and is split at 24.
        if (hexStr == null || hexStr.equals("") || hexStr.length() < AES_IV_HEX_STR_LENGTH) {
            byte[] tmp = new byte[0];
            return new AbstractMap.SimpleEntry<>(tmp, tmp);
        }
        String ivStr = getIv(hexStr);
        String cryptedMsg = getEncryptWord(hexStr);
        return new AbstractMap.SimpleEntry<>(HexUtil.hexString2ByteArray(ivStr), HexUtil.hexString2ByteArray(
                cryptedMsg));
    }

    /**
     * 获取Iv
     *
     * @param src 分割之前的加密串
     * @return Iv
     */
    private static String getIv(String src) {
        if (StringUtils.isEmpty(src) || src.length() < AES_GCM_IV_LEN * HEX_CHARS_PER_BYTE) {
            LOG.error("IV is invalid.");
            return "";
        }
        return src.substring(0, AES_GCM_IV_LEN * HEX_CHARS_PER_BYTE);
    }

    /**
     * 获取Iv后面的加密字符
     *
     * @param src 分割之前的加密串
     * @return 单词
     */
    private static String getEncryptWord(String src) {
        if (StringUtils.isEmpty(src) || src.length() < AES_GCM_IV_LEN * HEX_CHARS_PER_BYTE) {
            return "";
        }
        return src.substring(AES_GCM_IV_LEN * HEX_CHARS_PER_BYTE);
    }

    /**
     * aes 加密
     *
     * @param input 原文
     * @param key   密钥
     * @return 加密后的串
     */
    public static String aesEncrypt(String input, String key) {
        // Only this String overload rejects empty content; the byte[] overload lets an empty array
        // through, producing an IV and tag with no data.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(input)) {
            LOG.error("encrypt: key or content is null");
            return "";
        }
        try {
            // UTF-8 is always present in Java, so the catch is required by the checked exception
            // but not reached in practice.
            return encrypt(key, HexUtil.generateRandomIv(), input.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.error("Unsupported Encoding Exception : utf-8");
        }
        return "";
    }

    /**
     * 对要加密的字节数组先做AES加密，再对密文做Hex格式化处理
     *
     * @param key  密钥
     * @param iv   iv
     * @param text 明文
     * @return iv + (key, iv, text)密文
     */
    private static String encrypt(String key, byte[] iv, byte[] text) {
        if (null == text || null == key || null == iv || 0 == iv.length) {
            return "";
        }
        // The key length is not checked here; a length AES rejects makes encryptByte return an
        // empty array.
        byte[] keyBytes = HexUtil.hexString2ByteArray(key);
        // On failure this is an empty array, and the result is "".
        byte[] encryptedByteData = encryptByte(keyBytes, iv, text);
        if (encryptedByteData.length == 0) {
            return "";
        }
        String hexIv = HexUtil.byteArray2HexString(iv);
        String hexEncrypted = HexUtil.byteArray2HexString(encryptedByteData);
        // Decryption reads exactly 24 hex characters of IV, so output round-trips only when
        // generateRandomIv yields 12 bytes.
        return hexIv + hexEncrypted;
    }

    /**
     * 对要加密的字节数组进行AES算法加密
     * 需要配置的运算模式：GCM
     * 需要配置的填充方式：NoPadding
     *
     * @param key       密钥
     * @param iv        iv
     * @param dataBytes 待加密字节数组
     * @return 加密字节数组
     */
    private static byte[] encryptByte(byte[] key, byte[] iv, byte[] dataBytes) {
        if (null == key || 0 == key.length || null == iv || 0 == iv.length) {
            return new byte[0];
        }
        try {
            // A new Cipher is created per call, so no state carries between encryptions.
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_GCM);
            // 使用密钥初始化，设置为加密模式
            SecretKeySpec secretkey = new SecretKeySpec(key, AES);
            GCMParameterSpec ivspec = new GCMParameterSpec(GCM_PARAM_LEN, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretkey, ivspec);
            // 执行操作
            return cipher.doFinal(dataBytes);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("aesEncryptByte(): getInstance - No such algorithm,transformation");
        } catch (InvalidKeyException e) {
            LOG.error("aesEncryptByte(): init - Invalid key!");
        } catch (InvalidAlgorithmParameterException e) {
            LOG.error("aesEncryptByte(): init - Invalid algorithm parameters !");
        } catch (NoSuchPaddingException e) {
            LOG.error("aesEncryptByte(): No such filling parameters ");
        } catch (BadPaddingException e) {
            LOG.error("aesEncryptByte(): False filling parameters!");
        } catch (IllegalBlockSizeException e) {
            LOG.warn("aesEncryptByte(): doFinal - The provided block is not filled with");
        }
        return new byte[0];
    }

    /**
     * AES加密
     *
     * @param input 明文
     * @param key   AES密钥
     * @return 密文
     */
    public static String aesEncrypt(byte[] input, String key) {
        return encrypt(key, HexUtil.generateRandomIv(), input);
    }

    /**
     * 生成AES随机秘钥
     *
     * @param length 秘钥的长度
     * @return 秘钥经转换后的字符串string(16进制格式)
     */
    public static String initAESRandomKey(int length) {
        // The length is in bytes and the hex string is twice as long: 16 gives 32 characters, the
        // smallest key decrypt accepts.
        byte[] key = generateRandomBytes(length);
        return HexUtil.byteArray2HexString(key);
    }

    /**
     * 生成指定长度的随机字节数组
     *
     * @param length 长度
     * @return 随机字节数组
     */
    public static byte[] generateRandomBytes(int length) {
        SecureRandom random = SecureRandomUtil.getInstance();
        // A length of 0 yields an empty array, which the encryption methods treat as a failure; a
        // negative length throws NegativeArraySizeException.
        byte[] randomBytes = new byte[length];
        random.nextBytes(randomBytes);
        return randomBytes;
    }
}
