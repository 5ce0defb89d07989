/*
 * Drains the local trace files to a remote collector in batches. Each run lists the files needing
 * upload. For each file it purges outdated files, then opens the file under a non-blocking file
 * lock, decrypts every line with the local key and parses it into an event, grouping events into
 * batches of Constants.MAX_UPLOAD_SIZE. Each batch is serialized with a shared common block,
 * compressed, encrypted with a freshly refreshed AES key, wrapped in a JSON header carrying the
 * encrypted key, compressed again and posted. The file is truncated once every batch is sent or a
 * line fails to decrypt; a failed post leaves it for a later run.
 */
package com.huawei.space.trace.worker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.space.trace.common.CommonProperties;
import com.huawei.space.trace.common.Constants;
import com.huawei.space.trace.grs.GrsReturnUrlAddress;
import com.huawei.space.trace.model.AllEventBean;
import com.huawei.space.trace.model.EventBean;
import com.huawei.space.trace.model.EventCommonBean;
import com.huawei.space.trace.model.EventCommonPropertiesBean;
import com.huawei.space.trace.model.singleton.AesBean;
import com.huawei.space.trace.model.singleton.Configuration;
import com.huawei.space.trace.util.CommonUtils;
import com.huawei.space.trace.util.CompressUtil;
import com.huawei.space.trace.util.HttpUtil;
import com.huawei.space.trace.util.TraceFileUtils;
import com.huawei.space.trace.util.WorkKeyUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchUploadTraceDataWorker implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(BatchUploadTraceDataWorker.class);

    private final static EventCommonPropertiesBean EVENT_COMMON_PROPERTIES_BEAN =
            new EventCommonPropertiesBean.Builder().build();

    private static final EventCommonBean EVENT_COMMON_BEAN;

    static {
        // Built once per class load, so every upload from this JVM carries the same random uuid
        // and the same common properties block.
        String uuid = UUID.randomUUID().toString();
        EVENT_COMMON_BEAN = new EventCommonBean.Builder().uuid(uuid)
                .properties(EVENT_COMMON_PROPERTIES_BEAN).build();
    }

    /**
     * Reused batch buffer, cleared at the start of each batch; as an instance field it is shared
     * by every call on one worker, so a worker must not run on two threads at once.
     */
    private final ArrayList<EventBean> eventBeanList = new ArrayList<>(Constants.MAX_UPLOAD_SIZE);
    /**
     * Singleton AES holder, refreshed before each batch is encrypted.
     */
    private final AesBean aesBean = AesBean.getInstance();

    private final String name;

    /**
     * Captures the generic type Map<String, Object> so fastjson can parse the properties object
     * into that map type despite erasure.
     */
    private static class MapReference extends TypeReference<Map<String, Object>> {
    }

    public BatchUploadTraceDataWorker(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        LOG.info("{} is running.", this.name);
        List<String> fileList = TraceFileUtils.getNeedUploadFileList();
        for (String file : fileList) {
            //delete the file that is deprecated
            TraceFileUtils.deleteOutDateFile();
            readTraceFile(file);
        }
    }

    private void readTraceFile(String file) {
        File rfile = FileUtils.getFile(file);
        // A missing or empty file holds nothing to send and is deleted, except the file currently
        // being written to, which the writer still appends to.
        if (rfile == null || rfile.length() <= 0) {
            try {
                if (rfile != null && !file.equals(TraceFileUtils.getCurrentWriteFilePath())) {
                    FileUtils.forceDelete(rfile);
                }
            } catch (IOException e) {
                LOG.error("forceDelete trace data happen error");
            }
            return;
        }

        // tryLock returns null when another process holds the lock, and the file is then skipped
        // until the next run; a lock already held in this JVM throws OverlappingFileLockException
        // instead, caught below. Closing the resources releases the lock.
        try (RandomAccessFile readFiles = new RandomAccessFile(rfile, "rw");
             FileChannel fileChannelRead = readFiles.getChannel();
             FileLock fileLock = fileChannelRead.tryLock();) {
            if (fileLock != null) {
                decryptAndEncrypt(readFiles);
            }
        } catch (IOException e) {
            LOG.error("Batch upload trace data happen error");
        } catch (OverlappingFileLockException e) {
            LOG.warn("get File lock error: {}", e.getMessage());
        } catch (DecoderException e) {
            LOG.error("encrypt trace data error: {}", e.getMessage());
        }
    }

    private void decryptAndEncrypt(RandomAccessFile readFiles) throws IOException, DecoderException {
        String line;
        List<String> lines = new ArrayList<>();

        while ((line = readFiles.readLine()) != null) {
            // RandomAccessFile.readLine turns each byte into one char, so re-encoding as
            // ISO-8859-1 gives back the raw bytes, which are then decoded as UTF-8.
            String decodedLine = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            lines.add(decodedLine);
        }

        boolean isUploadOK = true;
        int lastIndex = lines.size() - 1;
        int lineLength = 0;
        for (int i = 0; i <= lastIndex; i++) {
            String line1 = lines.get(i);
            String aesDecodeLine = WorkKeyUtil.decrypt(line1, Configuration.getInstance().getLocalKey());
            // A line that does not decrypt empties the whole file, lines not yet sent included,
            // and ends the loop.
            if (StringUtils.isEmpty(aesDecodeLine)) {
                readFiles.setLength(0);
                break;
            }

            EventBean eventBean = buildEventBean(aesDecodeLine);

            // Batches follow index positions: a new batch starts at every multiple of
            // MAX_UPLOAD_SIZE. If that were 100 and the file had 250 lines, batches would go out
            // at i = 99, 199 and 249 with 100, 100 and 50 events.
            if (i % Constants.MAX_UPLOAD_SIZE == 0) {
                eventBeanList.clear();
                eventBeanList.add(eventBean);
                lineLength = 1;
            } else {
                eventBeanList.add(eventBean);
                lineLength += 1;
            }

            // Sending when the last line is reached means a final partial batch is still posted.
            if (lineLength >= Constants.MAX_UPLOAD_SIZE || i == lastIndex) {
                byte[] compressedData = encryptAndCompressData();
                isUploadOK = upload(compressedData);
                // A failed post stops this file with isUploadOK false, so the file is not
                // truncated and its lines are read again on a later run.
                if (!isUploadOK) {
                    LOG.info("upload data failed");
                    break;
                }
                LOG.info("upload trace data success, upload number: {}", lineLength);
            }
        }

        // 埋点上报成功时清空所有报文
        if (isUploadOK) {
            readFiles.setLength(0);
        }
    }

    /**
     * The AES key is refreshed first, so the key that encrypts the payload and the encrypted key
     * placed in the header come from the same refresh. The inner payload is compressed before
     * encryption, and the outer envelope is compressed a second time.
     */
    private byte[] encryptAndCompressData() throws DecoderException {
        AllEventBean allEventBean =
                new AllEventBean.Builder().eventsCommon(EVENT_COMMON_BEAN).events(eventBeanList).build();
        String maxLinesData = JSON.toJSONString(allEventBean);
        LOG.info("refresh begin");
        aesBean.refresh(Configuration.getInstance().getAppSecret());
        LOG.info("refresh end");
        byte[] compressedData =
                CompressUtil.compressByteArray(maxLinesData.getBytes(StandardCharsets.UTF_8));
        String cipherInfo = WorkKeyUtil.aesEncrypt(compressedData, aesBean.getAesKey());

        // The ciphertext string becomes the event field, and the encrypted AES key travels beside
        // it in the header.
        String allPackageFile = generateHeaderAndEvent(cipherInfo, aesBean.getEncryptedAesKey());
        return CompressUtil.compressByteArray(allPackageFile.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The encrypted AES key goes in the header field "chifer".
     */
    private String generateHeaderAndEvent(String event, String encryptedAesKey) {
        // All header values are strings. The timestamp is taken when the batch is packaged, not
        // when its events happened, and a request id is drawn on each call.
        JSONObject headers = new JSONObject();
        headers.put("protocol_version", "3");
        headers.put("compress_mode", "1");
        headers.put("serviceid", "hmshimaintqrt");
        headers.put("appid", Configuration.getInstance().getAppId());
        headers.put("hmac", "YOUR_HMAC");
        headers.put("chifer", encryptedAesKey);
        headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
        headers.put("servicetag", "testTag");
        headers.put("requestid", CommonUtils.getRequestId());

        JSONObject component = new JSONObject();
        component.put("header", headers);
        component.put("event", event);

        return component.toString();
    }

    /**
     * Expects a decrypted line holding one JSON object. The properties object is turned back into
     * JSON text and parsed into a plain Map through MapReference.
     */
    private EventBean buildEventBean(String aesDecodeLine) {
        JSONObject jsonObject = JSONObject.parseObject(aesDecodeLine);
        String event = jsonObject.getString("event");
        String eventSessionName = jsonObject.getString("event_session_name");
        String eventtime = jsonObject.getString("eventtime");
        String firstSessionName = jsonObject.getString("first_session_name");
        String type = jsonObject.getString("type");
        Map<String, Object> eventProperties = JSONObject.parseObject(
                jsonObject.getJSONObject("properties").toJSONString(), new MapReference());

        return new EventBean.Builder()
                .buildEvent(event)
                .buildEventSessionName(eventSessionName)
                .buildType(type)
                .buildEventTime(eventtime)
                .buildFirstSessionEvent(firstSessionName)
                .buildProperties(eventProperties)
                .build();
    }

    /**
     * Returns false without posting when no usable endpoint is found; otherwise it returns the
     * result of the HTTP post of the already compressed and encrypted body.
     */
    public boolean upload(byte[] uploadContent) {
        String allReturnGrsUrlAddress;
        // Only the default environment resolves the endpoint at run time; any other env posts to
        // the fixed CommonProperties.UPLOAD_URL.
        if (Constants.DEFAULT_ENV.equals(Configuration.getInstance().getEnv())) {
            String returnGrsUrlAddress;
            // Locking on the class serializes lookups across all workers, since each one refreshes
            // and then reads the shared bean from GrsReturnUrlAddress.getPublicGrsBean().
            synchronized (BatchUploadTraceDataWorker.class) {
                // A fresh one-thread pool runs the lookup and is shut down afterwards;
                // future.get() blocks with no timeout.
                ExecutorService threadPool =
                        new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<>());
                Future<String> future = threadPool.submit(new GrsReturnUrlAddress());
                try {
                    future.get();
                } catch (InterruptedException e) {
                    LOG.warn("when check result, find InterruptedException, check others");
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    LOG.warn("when check result, find ExecutionException, check other");
                }
                threadPool.shutdown();
                returnGrsUrlAddress = GrsReturnUrlAddress.getPublicGrsBean().getUrl();
                long firstTime = GrsReturnUrlAddress.getPublicGrsBean().getUploadTime();
                // 86400000 ms is 24 hours, used as the cache time when the bean's save time is 0.
                long oneDay = 86400000;
                long cacheTime = GrsReturnUrlAddress.getPublicGrsBean().getSaveTime() == 0 ? oneDay :
                        GrsReturnUrlAddress.getPublicGrsBean().getSaveTime();
                long currentRunTime = System.currentTimeMillis() - firstTime;
                // A cached address is dropped when it is older than the cache time or was fetched
                // for another country code; firstTime 0 skips both checks. Example: with save time
                // 0 and 90,000,000 ms since firstTime, the age is over 86,400,000, so the upload
                // returns false.
                if (firstTime != 0 && ((currentRunTime > cacheTime) || !GrsReturnUrlAddress.getPublicGrsBean()
                        .getCountryCode().equals(Configuration.getInstance().getCountryCode()))) {
                    returnGrsUrlAddress = null;
                }
            }
            if (returnGrsUrlAddress == null) {
                LOG.info("GET GRS URL FAILED!");
                return false;
            } else {
                LOG.info("get GRS Address succeed, grsUrlAddress:{}", returnGrsUrlAddress);
            }
            // Appends the service path to the resolved base address.
            allReturnGrsUrlAddress = returnGrsUrlAddress + "/common/hmshimaintqrt";
        } else {
            allReturnGrsUrlAddress = CommonProperties.UPLOAD_URL;
        }
        return HttpUtil.postBodyToCloudDragon(allReturnGrsUrlAddress, uploadContent);
    }
}
