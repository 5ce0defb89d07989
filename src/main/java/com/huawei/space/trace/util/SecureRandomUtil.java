/*
 * Gives the package one shared SecureRandom: a DRBG with 128-bit security strength that can reseed
 * but has no prediction resistance and no personalization string. The holder class creates it on
 * the first getInstance call. If no DRBG is available, init throws MyException during class
 * initialization, so that first call fails.
 */
package com.huawei.space.trace.util;

import com.huawei.space.trace.common.ErrorCode;
import com.huawei.space.trace.common.MyException;

import java.security.DrbgParameters;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全随机数工具类
 *
 */
public class SecureRandomUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SecureRandomUtil.class);

    private SecureRandomUtil() {
    }

    /**
     * 获取SecureRandom对象
     *
     * @return SecureRandom {@link SecureRandom}
     */
    public static SecureRandom getInstance() {
        return DrbgHolder.DRBG;
    }

    private static class DrbgHolder {
        /**
         * Built once, on first access to DrbgHolder. The JVM's class initialization makes this
         * thread-safe without locks.
         */
        private static final SecureRandom DRBG = init();

        private static SecureRandom init() {
            try {
                return drbg();
            } catch (NoSuchAlgorithmException e) {
                LOG.error("drbg init error", e);
                throw new MyException(ErrorCode.DRBG_INIT_EXCEPTION);
            }
        }

        private static SecureRandom drbg() throws NoSuchAlgorithmException {
            return SecureRandom.getInstance("DRBG",
                DrbgParameters.instantiation(128, DrbgParameters.Capability.RESEED_ONLY, null));
        }
    }
}
