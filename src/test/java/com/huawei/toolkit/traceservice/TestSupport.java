package com.huawei.toolkit.traceservice;

import com.alibaba.fastjson.JSONObject;
import com.huawei.space.trace.util.WorkKeyUtil;
import com.huawei.toolkit.traceservice.aes.RootKey;
import com.huawei.toolkit.traceservice.config.TraceServiceConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Starts the service's configuration on a temporary trace folder and reads the trace files back.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Configures the service as its start does, with the trace files and the uuid file in dir.
     */
    public static void configure(Path dir, String... extraArgs) {
        System.setProperty("user.home", dir.toString());
        List<String> args = new ArrayList<>(List.of("ideVersion=1.0", "fileSaveAddress=" + dir));
        args.addAll(List.of(extraArgs));
        TraceServiceConfig.config(args.toArray(new String[0]));
    }

    /**
     * Waits until the trace files in dir hold at least count lines and returns them decrypted.
     */
    public static List<JSONObject> awaitEvents(Path dir, int count) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(100);
            events = readEvents(dir);
        }
        return events;
    }

    public static List<JSONObject> readEvents(Path dir) throws IOException {
        List<JSONObject> events = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith("+++~!@##$_")).toList()) {
                for (String line : Files.readAllLines(file)) {
                    events.add(JSONObject.parseObject(WorkKeyUtil.decrypt(line, RootKey.getCacheLocalKey())));
                }
            }
        }
        return events;
    }
}
