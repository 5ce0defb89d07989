/*
 * Encrypts bytes with an RSA public key given as a Base64 X.509 string and returns the ciphertext
 * as hex. encrypt decodes the key with the default RSA KeyFactory. encryptRSABySegment then cuts
 * the plaintext into pieces small enough for one RSA operation. rsaEncrypt encrypts each piece
 * with a Cipher from the BouncyCastle provider, and the hex of each result is appended. Key errors
 * and cipher failures become MyException, while a null key gives an empty string instead.
 */
package com.huawei.space.trace.util;

import com.huawei.space.trace.common.CommonProperties;
import com.huawei.space.trace.common.ErrorCode;
import com.huawei.space.trace.common.MyException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA非对称加密解密
 *
 */
public final class RsaUtil {
    private static final Logger LOG = LoggerFactory.getLogger(RsaUtil.class);

    private static final int BIT_LENGTH = 3072;

    /**
     * Passed directly to Cipher.getInstance, so the provider is used without being registered
     * globally.
     */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private RsaUtil() {}

    /**
     * RSA加密
     *
     * @param key RAS公钥
     * @param content 明文
     * @return 加密之后的字符串
     */
    public static String encrypt(String key, byte[] content) {
        // Invalid Base64 throws IllegalArgumentException here, before any MyException handling is
        // reached.
        byte[] keyBytes = Base64.getDecoder().decode(key);
        PublicKey rsaKey = generatePublic(keyBytes);
        return encryptRSABySegment(content, rsaKey, BIT_LENGTH);
    }

    /**
     * 分段RSA加密
     *
     * @param plainBytes 明文
     * @param publicKey RSA公钥
     * @param bitVal 加密算法位数
     * @return RSA加密后的字符串
     */
    private static String encryptRSABySegment(byte[] plainBytes, PublicKey publicKey, int bitVal) {
        // The segment size comes from BIT_LENGTH, not from the key itself: 3072 / 8 - 64 - 2 = 318
        // plaintext bytes per RSA block.
        int segmentSize = bitVal / 8 - 64 - 2;
        // 分段加密
        int segNum = plainBytes.length / segmentSize;
        // For 700 bytes: segNum = 2 and remainder = 700 - 636 = 64, giving three RSA blocks. For
        // empty input both are 0, and the result is "".
        int remainder = plainBytes.length - segNum * segmentSize;
        // Reused for every full segment. Each copy overwrites all 318 bytes, so nothing from the
        // previous segment remains.
        byte[] rsaPlain = new byte[segmentSize];
        StringBuilder encryptStrb = new StringBuilder();
        for (int index = 0; index < segNum; index++) {
            // 复制加密内容分片
            System.arraycopy(plainBytes, index * segmentSize, rsaPlain, 0, segmentSize);
            // 加密
            encryptStrb.append(rsaEncrypt(rsaPlain, publicKey));
        }

        // 加密剩余字节数
        if (remainder > 0) {
            byte[] remainBytes = Arrays.copyOfRange(plainBytes, segNum * segmentSize, plainBytes.length);
            encryptStrb.append(rsaEncrypt(remainBytes, publicKey));
        }
        // Blocks are joined with no separator, so the hex pieces can be told apart only by their
        // length.
        return encryptStrb.toString();
    }

    /**
     * rsa加密通用方法
     *
     * @param content 加密对象
     * @param publicKey rsa公钥
     * @return 返回加密后的字符串
     */
    public static String rsaEncrypt(byte[] content, PublicKey publicKey) {
        try {
            if (null == publicKey) {
                // Thrown only to reach the handler below, which logs a warning and returns an
                // empty string instead of throwing.
                throw new UnsupportedEncodingException("The loaded public key is null");
            }
            // Cipher负责完成加密或解密工作，基于RSA
            Cipher cipher = Cipher.getInstance(CommonProperties.DEFAULT_RSA_ALGO, PROVIDER);

            // A new Cipher is created and initialised on every call, so no cipher state is shared
            // between calls or threads.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // 执行加密操作
            byte[] encryptedDateBytes = cipher.doFinal(content);
            return HexUtil.byteArray2HexString(encryptedDateBytes);
        } catch (NoSuchPaddingException e) {
            LOG.error("no such padding exception: ", e);
            throw new MyException(ErrorCode.RSA_ENCRYPT_FAIL);
        } catch (IllegalBlockSizeException e) {
            LOG.error("illegal block size exception: ", e);
            throw new MyException(ErrorCode.RSA_ENCRYPT_FAIL);
        } catch (NoSuchAlgorithmException e) {
            LOG.error("no such algorithm exception: ", e);
            throw new MyException(ErrorCode.RSA_ENCRYPT_FAIL);
        } catch (BadPaddingException e) {
            LOG.error("bad padding exception: ", e);
            throw new MyException(ErrorCode.RSA_ENCRYPT_FAIL);
        } catch (InvalidKeyException e) {
            LOG.error("invalid key exception: ", e);
            throw new MyException(ErrorCode.RSA_ENCRYPT_FAIL);
        } catch (UnsupportedEncodingException e) {
            LOG.warn("rsaEncrypt(): getBytes - Unsupported coding format!");
            return "";
        }
    }

    /**
     * 获取RSA公钥对象
     *
     * @param publicKeyStr 公钥字符串
     * @return RSA公钥对象{@link PublicKey}
     */
    private static PublicKey generatePublic(byte[] publicKeyStr) {
        try {
            X509EncodedKeySpec bobPubKeySpec = new X509EncodedKeySpec(publicKeyStr);
            // Uses the default JCA provider, not PROVIDER. A malformed key spec becomes
            // MyException with LOAD_RAS_PUBLIC_KEY_FAIL.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(bobPubKeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOG.error("load rsa public key failed: ", e);
            throw new MyException(ErrorCode.LOAD_RAS_PUBLIC_KEY_FAIL);
        }
    }
}
