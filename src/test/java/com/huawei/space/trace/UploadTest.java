package com.huawei.space.trace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.space.trace.common.MyException;
import com.huawei.space.trace.grs.GrsRequestCallabel;
import com.huawei.space.trace.grs.GrsReturnUrlAddress;
import com.huawei.space.trace.model.GrsBean;
import com.huawei.space.trace.model.TraceDataBean;
import com.huawei.space.trace.util.WorkKeyUtil;
import com.huawei.space.trace.worker.BatchUploadTraceDataWorker;
import com.huawei.toolkit.traceservice.TestSupport;
import com.huawei.toolkit.traceservice.aes.RootKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An HTTPS endpoint with the stand-in's certificate (which the shipped truststores hold) plays GRS
 * and the collector; uploads are decoded with the private key kept in stubs/.
 */
class UploadTest {
    private static final String SERVICE = "com.huawei.devecostudio.tracelog";
    private static final List<List<JSONObject>> BATCHES = new ArrayList<>();
    private static final AtomicInteger GRS_CALLS = new AtomicInteger();
    private static volatile int collectorCode = 200;
    private static volatile String cacheControl = "max-age=3600";
    private static HttpsServer server;
    private static String root;

    @TempDir
    Path dir;

    @BeforeAll
    static void startEndpoint() throws Exception {
        char[] password = "standin-pass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        root = "https://localhost:" + server.getAddress().getPort();
        server.createContext("/grs", exchange -> {
            GRS_CALLS.incrementAndGet();
            answer(exchange, 200, "{\"isSuccess\":\"1\",\"services\":{\"" + SERVICE + "\":{\"ROOT\":\"" + root + "\"}}}");
        });
        server.createContext("/grs-down", exchange -> answer(exchange, 503, ""));
        server.createContext("/common/hmshimaintqrt", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (collectorCode == 200) {
                try {
                    BATCHES.add(decode(body));
                } catch (Exception e) {
                    answer(exchange, 400, "{}");
                    return;
                }
            }
            answer(exchange, collectorCode, "{}");
        });
        server.start();
    }

    @AfterAll
    static void stopEndpoint() {
        server.stop(0);
    }

    @BeforeEach
    void configure() {
        TestSupport.configure(dir);
        BATCHES.clear();
        collectorCode = 200;
        cacheControl = "max-age=3600";
        GrsBean grsBean = new GrsBean();
        grsBean.setUrl(root);
        grsBean.setCountryCode("CN");
        grsBean.setUploadTime(System.currentTimeMillis());
        GrsReturnUrlAddress.setPublicGrsBean(grsBean);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Cache-Control", cacheControl);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        return out.toByteArray();
    }

    private static List<JSONObject> decode(byte[] body) throws Exception {
        JSONObject pkg = JSON.parseObject(new String(inflate(body), StandardCharsets.UTF_8));
        List<String> keyLines = Files.readAllLines(Path.of("stubs/collector-private-key.txt"));
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyLines.get(keyLines.size() - 1))));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", new BouncyCastleProvider());
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] key = rsa.doFinal(Hex.decodeHex(pkg.getJSONObject("header").getString("chifer")));
        byte[] event = Hex.decodeHex(pkg.getString("event"));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decodeHex(new String(key, StandardCharsets.UTF_8)), "AES"),
            new GCMParameterSpec(128, Arrays.copyOf(event, 12)));
        byte[] batch = inflate(aes.doFinal(event, 12, event.length - 12));
        return JSON.parseObject(new String(batch, StandardCharsets.UTF_8)).getJSONArray("events")
            .toJavaList(JSONObject.class);
    }

    private Path traceFile() throws IOException {
        try (var files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith("+++")).findFirst().orElseThrow();
        }
    }

    private void writeEvents(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            TraceDataBean bean = new TraceDataBean("20", "1.0", "event" + i, "{\"n\":\"" + i + "\"}");
            bean.setUid("uid-1");
            App.trace(bean);
        }
        assertEquals(count, TestSupport.awaitEvents(dir, count).size());
    }

    @Test
    void tracedEventsReachTheCollectorAsOneBatchAndTheFileIsEmptied() throws Exception {
        writeEvents(3);
        new BatchUploadTraceDataWorker("test").run();

        assertEquals(1, BATCHES.size());
        List<JSONObject> events = BATCHES.get(0);
        assertEquals(List.of("event0", "event1", "event2"), events.stream().map(e -> e.getString("event")).toList());
        assertEquals("1", events.get(1).getJSONObject("properties").getString("n"));
        assertEquals("uid-1", events.get(1).getJSONObject("properties").getString("uid"));
        assertTrue(events.get(0).getLong("eventtime") > 0);
        assertEquals(0, Files.size(traceFile()));
    }

    @Test
    void grsAddressIsFetchedThenServedFromTheCacheAndBlankArgumentsThrow() {
        GRS_CALLS.set(0);
        String[] grsUrls = {root + "/grs"};
        assertEquals(root, App.getGrsReturnUrl(SERVICE, "CN", grsUrls));
        assertEquals(root, App.getGrsReturnUrl(SERVICE, "CN", grsUrls));
        assertEquals(1, GRS_CALLS.get());
        assertThrows(MyException.class, () -> App.getGrsReturnUrl(" ", "CN", grsUrls));
        assertThrows(MyException.class, () -> App.getGrsReturnUrl(SERVICE, "", grsUrls));
        assertThrows(MyException.class, () -> App.getGrsReturnUrl(SERVICE, "CN", new String[0]));
    }

    @Test
    void grsAnswerGivesABeanWhateverItsCacheControlOrBody() {
        String query = "?issue_country=CN";
        cacheControl = "no-cache";
        GrsBean bean = new GrsRequestCallabel(root + "/grs" + query, 0, SERVICE, "CN").call();
        assertEquals(root, bean.getUrl());
        assertEquals(0, bean.getSaveTime());
        cacheControl = "max-age=3000000, public";
        assertEquals(3_000_000_000L, new GrsRequestCallabel(root + "/grs" + query, 0, SERVICE, "CN").call().getSaveTime());
        assertNull(new GrsRequestCallabel(root + "/grs-down" + query, 0, SERVICE, "CN").call().getUrl());
    }

    @Test
    void writerGoesOnAfterAFailedWriteAndWritesAnEventWithoutDetail() throws Exception {
        Path blocked = Files.writeString(dir.resolve("blocked"), "");
        App.setTraceFileSaveAddress(blocked.resolve("sub") + File.separator, "devicetool");
        App.trace(new TraceDataBean("20", "1.0", "lost", "{}"));
        Thread.sleep(500);
        App.setTraceFileSaveAddress(dir + File.separator, "devicetool");
        TraceDataBean bean = new TraceDataBean("20", "1.0", "noDetail", null);
        bean.setUid("uid-1");
        App.trace(bean);
        List<JSONObject> events = TestSupport.awaitEvents(dir, 1);
        assertEquals(List.of("noDetail"), events.stream().map(e -> e.getString("event")).toList());
        assertEquals("uid-1", events.get(0).getJSONObject("properties").getString("uid"));
    }

    @Test
    void hundredTwentyEventsGoAsFiftyFiftyAndTwenty() throws Exception {
        writeEvents(120);
        new BatchUploadTraceDataWorker("test").run();
        assertEquals(List.of(50, 50, 20), BATCHES.stream().map(List::size).toList());
    }

    @Test
    void failedUploadLeavesTheFileAsItWas() throws Exception {
        writeEvents(2);
        byte[] before = Files.readAllBytes(traceFile());
        collectorCode = 500;
        new BatchUploadTraceDataWorker("test").run();
        assertArrayEquals(before, Files.readAllBytes(traceFile()));
    }

    @Test
    void fileOlderThanSevenDaysIsDeleted() throws Exception {
        String hour = LocalDateTime.now().minusDays(8).format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
        Path old = dir.resolve("+++~!@##$_devicetool_" + hour + "_0");
        Files.writeString(old, WorkKeyUtil.aesEncrypt("{\"event\":\"old\",\"properties\":{}}", RootKey.getCacheLocalKey()));
        new BatchUploadTraceDataWorker("test").run();
        assertFalse(Files.exists(old));
    }
}
