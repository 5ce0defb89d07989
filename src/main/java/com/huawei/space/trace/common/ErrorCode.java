package com.huawei.space.trace.common;

/**
 * error code
 *
 */
public enum ErrorCode {
    /**
     * general exception
     */
    DEFAULT_EXCEPTION(1000, "Unknown exception"),

    /**
     * load ras public key fail
     */
    LOAD_RAS_PUBLIC_KEY_FAIL(2006, "Load ras public key failed"),

    /**
     * rsa encrypt fail
     */
    RSA_ENCRYPT_FAIL(2007, "Ras encrypted failed"),

    /**
     * Codes in the 3000 range cover URL, SSL and GRS request setup; 2000 covers RSA key and
     * encryption, and 4000 covers local file and DRBG work.
     */
    INVALID_URL_ERROR(3001, "Invalid url error"),

    SSL_CONTEXT_ERROR(3002, "Get ssl context fail"),

    GRS_REQUEST_PARAMETERS_INVALID(3003, "Grs request parameters invalid"),

    /**
     * local trace file not found exception
     */
    LOCAL_FILE_NOT_FOUND_EXCEPTION(4001, "Local trace file not found"),

    /**
     *  write data to local file failed
     */
    WRITE_LOCAL_FILE_EXCEPTION(4002, "Write local file failed"),

    DRBG_INIT_EXCEPTION(4003, "DRBG init failed"),

    /**
     *  create file path failed
     */
    CREATE_FILEPATH_EXCEPTION(4004, "Create File Path failed");

    private final int code;

    private final String message;

    /**
     * Each constant pairs a numeric code with a fixed message; the code, not the ordinal, is what
     * callers should compare.
     */
    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
   }
}
