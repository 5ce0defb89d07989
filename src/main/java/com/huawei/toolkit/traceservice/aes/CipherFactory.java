/*
 * Lazily created singleton that returns a cipher for a CryptType and passes key generation, hex
 * conversion and PBKDF work through to HexUtil and EncryptUtil.
 */
package com.huawei.toolkit.traceservice.aes;

/**
 * CipherFactory
 */
public final class CipherFactory {

    /**
     * Shared across calls and replaced on each AES request; any other type gets null.
     */
    private ICipher crypter;

    private CipherFactory() {
    }

    public static CipherFactory getInstance() {
        return CipherFactoryHolder.instance;
    }

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * creates the instance exactly once.
     */
    private static class CipherFactoryHolder {
        private static CipherFactory instance = new CipherFactory();
    }

    /**
     * get Crypto
     *
     * @param cryptType cryptType
     * @return crypter
     */
    public ICipher getCrypto(CryptType cryptType) {
        if (cryptType == null) {
            return null;
        }
        switch (cryptType) {
            // AES
            case AES:
                crypter = new AesCipher();
                break;
            default:
                return null;
        }
        return crypter;
    }

    /**
     * pBKDFEncrypt
     *
     * @param password password
     * @param salt salt
     * @return String
     */
    public String pBKDFEncrypt(char[] password, byte[] salt) {
        return EncryptUtil.pBKDFEncrypt(password, salt);
    }

    public String initRandom(CryptType cryptType) {
        // OTHER has key length 0 and yields an empty string; AES yields 16 random bytes as 32 hex
        // characters.
        if (cryptType == null || cryptType.keyLength == 0) {
            return "";
        }
        return HexUtil.initAESRandomKey(cryptType.getKeyLength());
    }

    public byte[] hexStr2ByteArray(String str) {
        return HexUtil.hexString2ByteArray(str);
    }

    public String byteArray2HexStr(byte[] bytes) {
        return HexUtil.byteArray2HexString(bytes);
    }

    /**
     * CryptType
     */
    public enum CryptType {
        // aes
        AES(16),
        // RSA
        RSA(128),
        // HMCSHA256
        HMCSHA256(16),
        OTHER(0);
        private int keyLength;

        CryptType(int length) {
            this.keyLength = length;
        }

        public int getKeyLength() {
            return keyLength;
        }
    }
}
