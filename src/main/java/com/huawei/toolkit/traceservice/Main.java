/*
 * Starts the trace service: applies command-line settings, hands a socket server thread to
 * AceThreadUtil, then builds and submits one startup trace record. The record is a JSON template
 * filled with the IDE version, the SDK version from a bundled properties resource and the platform
 * constant. It is then enriched with host memory, CPU, architecture and disk totals and passed to
 * RequestAnalysis as a string.
 */
package com.huawei.toolkit.traceservice;

import com.alibaba.fastjson.JSONObject;
import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.config.TraceServiceConfig;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.socketserver.SocketServerThread;
import com.huawei.toolkit.traceservice.util.AceThreadUtil;
import com.huawei.toolkit.traceservice.util.RequestAnalysis;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class Main entrance
 */
public final class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    public static void main(String[] args) {
        log.info("setting  params start ~");
        TraceServiceConfig.config(args);
        log.info("setting  params end ~");
        AceThreadUtil.execute(new SocketServerThread());
        traceStartService();
    }

    public static void traceStartService() {
        Configuration instance = Configuration.getInstance();
        String sdkVersion = "";

        // 获取tracesdk版本
        // The three readers close in reverse order on exit; the first line containing "version"
        // supplies the text after its first '=', e.g. version=2.1.0 gives 2.1.0.
        try (InputStream inputStream = Main.class.getResourceAsStream(TraceConstant.JAR_PATH);
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(reader)) {
            // 获取文件中包含version的行
            Optional<String> version = bufferedReader.lines().filter(str -> str.contains("version")).findFirst();
            // 获取版本号
            sdkVersion = version.get().split("=")[1];
            log.info("trace sdk version : {}", sdkVersion);

            // Arguments fill the template's three %s slots in order: IDE version, sdkVersion,
            // platform.
            String startTrace =
                String.format(TraceConstant.START_DATA_TRACE, instance.getIdeVersion(), sdkVersion,
                    TraceConstant.PLATFORM);

            JSONObject commonRequest = JSONObject.parseObject(startTrace);

            if (commonRequest.isEmpty()) {
                log.error("commonRequest is null");
                return;
            }
            // 上报trace统计数据
            OperatingSystemMXBean omb = null;
            // Host fields are added and the record is sent only when the bean is the com.sun
            // extension type, which offers total memory size; otherwise nothing is reported.
            if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
                omb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                // map is the detail object nested inside commonRequest, so these puts change the
                // record serialized below.
                Map<String, Object> map = commonRequest.getJSONObject("datas").getJSONObject("detail");
                map.put("memory_size", transformation(omb.getTotalMemorySize()));
                map.put("cpu_cores", "" + omb.getAvailableProcessors());
                map.put("os_arch", TraceConstant.OS_ARCH);
                map.put("resultCode", 0);
                map.put("errorMsg", "");

                File[] disks = File.listRoots();
                double totalSpace = 0;
                for (File file : disks) {
                    // Example: roots of 256 GiB and 512 GiB sum to 824633720832 bytes, reported as
                    // 768.00GB.
                    totalSpace += file.getTotalSpace();
                }
                map.put("disk_size", transformation(totalSpace));

                RequestAnalysis.getInstance().analysisData(commonRequest.toString());
            }
        } catch (IOException e) {
            // The failure is only logged, and no record is sent.
            log.error("get trace ide sdk version failed");
        }
    }

    /**
     * Divides by 1024 three times and keeps two decimals, e.g. 8589934592 gives 8.00GB; the
     * default locale picks the decimal separator.
     */
    public static String transformation(double size) {
        double totalSize = size / TraceConstant.SIZE_UNIT / TraceConstant.SIZE_UNIT
            / TraceConstant.SIZE_UNIT;
        return String.format("%.2f", totalSize) + "GB";
    }
}
