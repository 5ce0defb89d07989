/*
 * Holds one process-wide AES key together with its RSA-encrypted form. refresh is the only method
 * that replaces them. On the first call, or once the validity window has passed, it stores the
 * given RSA public key, makes a new random key string through WorkKeyUtil and encrypts that
 * string's UTF-8 bytes with RsaUtil. Calls made inside the window change nothing, not even the
 * stored public key.
 */
package com.huawei.space.trace.model.singleton;

import com.huawei.space.trace.util.RsaUtil;
import com.huawei.space.trace.util.WorkKeyUtil;

import java.nio.charset.StandardCharsets;

/**
 * AES对象
 *
 */
public class AesBean {
    private static final int AES_KEY_LENGTH = 16;

    /**
     * Key lifetime in milliseconds, compared with the time since refreshTime; 43200000 ms is
     * twelve hours.
     */
    private static final long KEY_VALID_TIME = 43200000L;

    private String aesKey;

    private String encryptedAesKey;

    /**
     * Zero until the first refresh, which forces a key to be created on that call.
     */
    private long refreshTime;

    private String rsaPublicKey;

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getEncryptedAesKey() {
        return encryptedAesKey;
    }

    public void setEncryptedAesKey(String encryptedAesKey) {
        this.encryptedAesKey = encryptedAesKey;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public void setRsaPublicKey(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
    }

    private static class AesBeanHolder {
        private static final AesBean INSTANCE = new AesBean();
    }

    public static AesBean getInstance() {
        return AesBeanHolder.INSTANCE;
    }

    public void refresh(String rsaPublicKey) {
        long currentTime = System.currentTimeMillis();
        if (refreshTime == 0 || (currentTime - refreshTime) > KEY_VALID_TIME) {
            this.rsaPublicKey = rsaPublicKey;
            refreshTime = currentTime;
            this.aesKey = WorkKeyUtil.initAESRandomKey(AES_KEY_LENGTH);
            this.encryptedAesKey = RsaUtil.encrypt(rsaPublicKey, aesKey.getBytes(StandardCharsets.UTF_8));
        }
    }
}
