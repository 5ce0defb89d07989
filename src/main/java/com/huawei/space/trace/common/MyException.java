package com.huawei.space.trace.common;

/**
 * 追踪SDK的运行时异常，携带错误码
 */
public class MyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public MyException(ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getMessage());
    }
}
