/*
 * Checks the shared socket list from TraceConstant when run. If the list is empty, it waits
 * programExitDelayTime milliseconds and looks again. If the list is still empty, it reports
 * ErrorCode.TASK_CKECK_SOCKET through TraceExceptionCatch; a non-empty list at either check ends
 * the run with nothing done.
 */
package com.huawei.toolkit.traceservice.task;

import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.exception.ErrorCode;
import com.huawei.toolkit.traceservice.exception.TraceExceptionCatch;

import java.net.Socket;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查socket
 */
public class SocketCheckTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SocketCheckTask.class);
    /**
     * Read once when the task is built, so later configuration changes do not reach it.
     */
    private int programExitDelayTime = Configuration.getInstance().getProgramExitDelayTime();

    @Override
    public void run() {
        List<Socket> socketLists = TraceConstant.getSocketLists();
        log.info("check task: map size = {}",socketLists.size());
        if (socketLists.size() == 0 ) {
            try {
                Thread.sleep(programExitDelayTime);
            } catch (InterruptedException e) {
                log.error("check task: Thread sleep error", e.getMessage());
            }
        }
        // Checked again after the wait, so a socket added during the delay stops the report; an
        // interrupted sleep goes straight to this check.
        if(socketLists.size() == 0 ) {
            log.error("I'm going to do it. I'm going to exit");
            TraceExceptionCatch.catchError(ErrorCode.TASK_CKECK_SOCKET);
        }
    }
}
