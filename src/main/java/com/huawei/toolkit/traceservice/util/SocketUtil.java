package com.huawei.toolkit.traceservice.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 安全关闭 socket，null 也可
 */
public final class SocketUtil {
    private static final Logger log = LoggerFactory.getLogger(SocketUtil.class);

    private SocketUtil() {
    }

    public static void safeCloseSocket(Socket socket) {
        safeClose(socket);
    }

    public static void safeCloseServerSocket(ServerSocket serverSocket) {
        safeClose(serverSocket);
    }

    private static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            log.error("close socket error");
        }
    }
}
