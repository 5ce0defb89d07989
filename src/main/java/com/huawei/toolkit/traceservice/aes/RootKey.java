package com.huawei.toolkit.traceservice.aes;

import com.huawei.toolkit.traceservice.config.CommonProperties;
import com.huawei.toolkit.traceservice.config.TraceServiceConfig;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.exception.ErrorCode;
import com.huawei.toolkit.traceservice.exception.TraceExceptionCatch;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务的密钥链：四个组件文件与盐值派生根密钥，根密钥解密工作密钥，工作密钥解密信任库口令
 */
public final class RootKey {
    private static final Logger logger = LoggerFactory.getLogger(RootKey.class);

    private static String cacheLocalKey;

    private RootKey() {
    }

    /**
     * 信任库口令
     *
     * @return the truststore password
     */
    public static String decryptCertificateLocalKey() {
        String rootKey = deriveKey(TraceConstant.SSL_ONE_PATH, TraceConstant.SSL_TWO_PATH,
            TraceConstant.SSL_THREE_PATH, TraceConstant.SSL_FOUR_PATH, TraceConstant.SSL_PATH_MAX_LENGTH);
        ICipher cipher = CipherFactory.getInstance().getCrypto(CipherFactory.CryptType.AES);
        String workKey = cipher.decrypt(rootKey, CommonProperties.getProperty(TraceConstant.SSL_EN_WORKKEY));
        if (StringUtils.isEmpty(workKey)) {
            TraceExceptionCatch.catchError(ErrorCode.WORK_ERROR);
        }
        return cipher.decrypt(workKey, CommonProperties.getProperty(TraceConstant.SSL_EN_PASSWORD));
    }

    /**
     * 本地数据密钥，首次派生后缓存
     *
     * @return the hex key that trace files are encrypted with
     */
    public static synchronized String getCacheLocalKey() {
        if (cacheLocalKey == null) {
            cacheLocalKey = deriveKey(TraceConstant.DATA_ENC_ONE_PATH, TraceConstant.DATA_ENC_TWO_PATH,
                TraceConstant.DATA_ENC_THREE_PATH, TraceConstant.DATA_ENC_FOUR_PATH,
                TraceConstant.DATA_ENC_MAX_LENGTH);
        }
        return cacheLocalKey;
    }

    private static String deriveKey(String one, String two, String three, String four, int maxLength) {
        String salt = CommonProperties.getProperty(TraceConstant.SSL_SALT);
        if (StringUtils.isEmpty(salt)) {
            TraceExceptionCatch.catchError(ErrorCode.SALT_ERROR);
        }
        String[] components = {readComponent(one, maxLength), readComponent(two, maxLength),
            readComponent(three, maxLength), readComponent(four, maxLength)};
        return CipherFactory.getInstance().pBKDFEncrypt(combine(components), salt.getBytes(StandardCharsets.UTF_8));
    }

    private static String readComponent(String pathKey, int maxLength) {
        String path = StringUtils.defaultString(CommonProperties.getProperty(pathKey));
        if (path.length() > maxLength) {
            logger.error("component path is too long: {}", pathKey);
            return "";
        }
        return TraceServiceConfig.readContentFile(path).trim();
    }

    /**
     * Each char is the XOR of the components' chars at that index; a shorter component counts as
     * zero past its end.
     */
    private static char[] combine(String[] components) {
        int length = 0;
        for (String component : components) {
            length = Math.max(length, component.length());
        }
        char[] combined = new char[length];
        for (String component : components) {
            for (int i = 0; i < component.length(); i++) {
                combined[i] ^= component.charAt(i);
            }
        }
        return combined;
    }
}
