/*
 * Consumes trace events from a shared queue and appends each one, encrypted with the local key, as
 * one line of the current trace file. Loading the class also schedules a
 * BatchUploadTraceDataWorker that reads, uploads and truncates those same files. That worker runs
 * on a single-thread executor, first one minute after load and then every five minutes. Both sides
 * take file locks on the files they touch. When the current file is locked by another process, the
 * event goes to another writable path under a blocking lock.
 */
package com.huawei.space.trace.worker;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.huawei.space.trace.common.ErrorCode;
import com.huawei.space.trace.common.MyException;
import com.huawei.space.trace.model.EventBean;
import com.huawei.space.trace.model.TraceDataBean;
import com.huawei.space.trace.model.singleton.Configuration;
import com.huawei.space.trace.util.TraceData2Events;
import com.huawei.space.trace.util.TraceFileUtils;
import com.huawei.space.trace.util.WorkKeyUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteLocalTraceDataWorker implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(WriteLocalTraceDataWorker.class);

    private final LinkedBlockingQueue<TraceDataBean> queue;

    private final boolean isAccData;

    private static final ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE =
            Executors.newSingleThreadScheduledExecutor();

    private static final int UPLOAD_SLEEP_INTERVAL_TIME = 5; // 埋点数据上传间隔时间（分钟）
    private static final int UPLOAD_DELAY_TIME = 1;

    static {
        // Runs when the class is first initialized, before any worker exists. The single-thread
        // fixed-rate scheduler keeps upload runs from overlapping, and this one instance is reused
        // by every run.
        BatchUploadTraceDataWorker batch = new BatchUploadTraceDataWorker("" + System.currentTimeMillis());
        SCHEDULED_EXECUTOR_SERVICE.scheduleAtFixedRate(batch, UPLOAD_DELAY_TIME, UPLOAD_SLEEP_INTERVAL_TIME, TimeUnit.MINUTES);
    }

    public WriteLocalTraceDataWorker(LinkedBlockingQueue<TraceDataBean> queue) {
        this.queue = queue;
        // Nothing shown sets isAccData to false, so run loops for the life of its thread.
        this.isAccData = true;
    }

    @Override
    public void run() {
        // Turns fastjson autotype off globally for the whole JVM before any event is handled.
        ParserConfig.getGlobalInstance().setAutoTypeSupport(false);
        while (this.isAccData) {
            try {
                // Polls about every millisecond; an interrupt during sleep is logged and the loop
                // keeps going.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                LOG.error("sleep error");
            }
            if (!this.queue.isEmpty()) {
                // The item is peeked, then removed after writing. If writeLocal fails, the item is
                // dropped and the worker goes on with the next one.
                try {
                    writeLocal(this.queue.peek());
                } catch (MyException e) {
                    LOG.error("write local trace data failed: {}", e.getMessage());
                }
                this.queue.poll();
            }
        }
    }

    /**
     * Logs file errors and rethrows them as MyException, which run catches.
     */
    private void writeLocal(TraceDataBean traceData) {
        Optional<EventBean> dataBean = TraceData2Events.convert(traceData);
        // When conversion yields nothing, there is no event to write.
        if (dataBean.isEmpty()) {
            return;
        }
        EventBean eventBean = dataBean.get();

        String content = JSONObject.toJSONString(eventBean);

        // The line separator ends each record, and the uploader relies on it to split records with
        // readLine.
        String encodeContent = WorkKeyUtil.aesEncrypt(content, Configuration.getInstance().getLocalKey())
            + System.lineSeparator();

        String filePath = TraceFileUtils.getCurrentWriteFilePath();
        // An empty path means there is no file to write to, and the event is dropped.
        if (filePath.length() < 1) {
            return;
        }
        File file = FileUtils.getFile(filePath);
        if (file == null) {
            return;
        }
        RandomAccessFile writeFiles = null;
        RandomAccessFile backWriteFiles = null;
        FileLock fileLock = null;
        FileLock backFileLock = null;
        try {
            writeFiles = new RandomAccessFile(file, "rw");
            // tryLock does not wait; null means another process holds the file.
            fileLock = writeFiles.getChannel().tryLock();
            if (null == fileLock) {
                // The fallback file comes from TraceFileUtils.getWriteAblePath(), and the uploader
                // later picks it up like any other trace file.
                File newFile = FileUtils.getFile(TraceFileUtils.getWriteAblePath());
                if (newFile == null) {
                    return;
                }
                backWriteFiles = new RandomAccessFile(newFile, "rw");
                // Unlike the main file, lock() here blocks until the fallback file is free.
                backFileLock = backWriteFiles.getChannel().lock();
                // Seeking to the current length makes the write an append.
                backWriteFiles.seek(backWriteFiles.length());
                backWriteFiles.write(encodeContent.getBytes(StandardCharsets.UTF_8));
            } else {
                writeFiles.seek(writeFiles.length());
                writeFiles.write(encodeContent.getBytes(StandardCharsets.UTF_8));
            }
        } catch (FileNotFoundException e) {
            LOG.info("{} not found.", filePath);
            throw new MyException(ErrorCode.LOCAL_FILE_NOT_FOUND_EXCEPTION);
        } catch (IOException e) {
            LOG.error("Write local trace data happen IOException : ", e);
            throw new MyException(ErrorCode.WRITE_LOCAL_FILE_EXCEPTION);
        } finally {
           // Runs on every path, including early returns and rethrown errors, so locks and handles
           // are always released.
           closeIO(fileLock, backFileLock, writeFiles, backWriteFiles);
        }
    }

    /**
     * Releases both locks before closing both files. Each step has its own try, so one failure
     * does not skip the rest, and null arguments for files never opened are skipped.
     */
    private void closeIO(FileLock fileLock, FileLock backFileLock, RandomAccessFile writeFiles, RandomAccessFile backWriteFiles) {
        try {
            if (null != fileLock && fileLock.isValid()) {
                fileLock.release();
            }
        } catch (IOException e) {
            LOG.error("close fileLock error");
        }
        try {
            if (null != backFileLock && backFileLock.isValid()) {
                backFileLock.release();
            }
        } catch (IOException e) {
            LOG.error("close backFileLock error");
        }
        try {
            if (null != writeFiles) {
                writeFiles.close();
            }
        } catch (IOException e) {
            LOG.error("close writeFiles error");
        }
        try {
            if (null != backWriteFiles) {
                backWriteFiles.close();
            }
        } catch (IOException e) {
            LOG.error("close backWriteFiles error");
        }
    }
}
