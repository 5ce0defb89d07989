package com.huawei.toolkit.traceservice.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记录错误并以错误码结束进程
 */
public final class TraceExceptionCatch {
    private static final Logger log = LoggerFactory.getLogger(TraceExceptionCatch.class);

    private TraceExceptionCatch() {
    }

    public static void catchError(ErrorCode errorCode) {
        log.error("exit code is {}, error info is {}", errorCode.getCode(), errorCode.getMsg());
        System.exit(errorCode.getCode());
    }
}
