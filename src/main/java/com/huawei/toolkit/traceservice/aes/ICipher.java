package com.huawei.toolkit.traceservice.aes;

/**
 * ICipher
 */
public interface ICipher {
    /**
     * encrypt
     *
     * @param key key
     * @param content content
     * @return String
     */
    String encrypt(String key, byte[] content);

    /**
     * encrypt
     *
     * @param key key
     * @param content content
     * @return String
     */
    String encrypt(String key, String content);

    /**
     * decrypt
     *
     * @param key key
     * @param content content
     * @return String
     */
    String decrypt(String key, String content);
}
