package com.huawei.toolkit.traceservice.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务的线程池
 */
public final class AceThreadUtil {
    /**
     * Each client holds its reader and heartbeat threads for as long as it stays connected, so the
     * pool grows with the clients.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private AceThreadUtil() {
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
