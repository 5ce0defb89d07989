/*
 * Tests a trace server that reads frames made of four ASCII decimal digits giving the byte count,
 * then a UTF-8 JSON body, and writes one encrypted line to the trace files for each frame of type
 * trace. All tests share one server and one trace folder, so each test counts the decrypted events
 * first and checks only the ones added after that.
 */
package com.huawei.toolkit.traceservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.socketserver.SocketServerThread;
import com.huawei.toolkit.traceservice.util.AceThreadUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One server for the class, started with an out-of-range port; the check task's first run is
 * pushed far past the tests so that it never ends the JVM.
 */
class SocketServerTest {
    /**
     * Static, so the folder lives for the whole class and trace lines from earlier tests stay in
     * it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Configuration is set before the server thread starts, so the server and the trace writer
        // see this folder and these arguments.
        TestSupport.configure(dir, "socketServerPort=9000", "threadDelayTime=100000", "writeHeartbeatTime=1");
        AceThreadUtil.execute(new SocketServerThread());
        // Tries up to 50 times, 100 ms apart (about 5 s), until a connection succeeds. If none
        // succeeds the method still returns, and the tests then fail on connect. Each probe is
        // closed at once.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", TraceConstant.PORT_DEFAULT)) {
                return;
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * The header is the body's UTF-8 byte count, zero-padded to four digits. A 70-byte body, for
     * example, is sent as "0070" and then the 70 bytes.
     */
    private static void send(OutputStream out, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(String.format("%04d", bytes.length).getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        // Flushed so the whole frame leaves before the caller waits for the server.
        out.flush();
    }

    @Test
    void traceFrameBecomesOneEncryptedLine() throws Exception {
        // The folder is shared, so only lines added after this count belong to this test.
        int before = TestSupport.readEvents(dir).size();
        try (Socket socket = new Socket("127.0.0.1", TraceConstant.PORT_DEFAULT)) {
            send(socket.getOutputStream(), "{\"type\":\"trace\",\"datas\":{\"sid\":\"20\",\"version\":\"3.1\","
                + "\"action\":\"Open.Project\",\"detail\":{\"name\":\"demo\"}}}");
            // awaitEvents waits until there are at least before + 1 events. The equality check
            // then rules out extra lines.
            List<JSONObject> events = TestSupport.awaitEvents(dir, before + 1);
            assertEquals(before + 1, events.size());
            // This assumes the new line comes after the earlier ones in readEvents' file and line
            // order.
            JSONObject event = events.get(before);
            assertEquals("Open.Project", event.getString("event"));
            assertTrue(Long.parseLong(event.getString("eventtime")) > 0);
            JSONObject properties = event.getJSONObject("properties");
            assertFalse(properties.getString("uid").isEmpty());
            // detail is stored as JSON text inside properties. platform was not in the sent
            // detail, so the service must have added it.
            JSONObject detail = JSONObject.parseObject(properties.getString("detail"));
            assertEquals("demo", detail.getString("name"));
            assertEquals(TraceConstant.PLATFORM, detail.getString("platform"));
        }
    }

    @Test
    void frameArrivingInPiecesIsReadWhole() throws Exception {
        int before = TestSupport.readEvents(dir).size();
        byte[] body = "{\"type\":\"trace\",\"datas\":{\"sid\":\"20\",\"action\":\"split\",\"detail\":{}}}"
            .getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", TraceConstant.PORT_DEFAULT)) {
            OutputStream out = socket.getOutputStream();
            // The header is split after two digits. The rest of the header arrives with the first
            // 20 body bytes, and the remaining bytes come last, with 200 ms gaps, so one frame
            // spans several reads.
            out.write(String.format("%04d", body.length).getBytes(StandardCharsets.US_ASCII), 0, 2);
            out.flush();
            Thread.sleep(200);
            out.write(String.format("%04d", body.length).getBytes(StandardCharsets.US_ASCII), 2, 2);
            out.write(body, 0, 20);
            out.flush();
            Thread.sleep(200);
            out.write(body, 20, body.length - 20);
            // A second frame follows straight after the split one on the same stream. This checks
            // that the bytes after a frame are read as the next frame, not dropped.
            send(out, "{\"type\":\"trace\",\"datas\":{\"sid\":\"20\",\"action\":\"next\",\"detail\":{}}}");
            List<JSONObject> events = TestSupport.awaitEvents(dir, before + 2);
            assertEquals(List.of("split", "next"), events.subList(before, events.size()).stream()
                .map(e -> e.getString("event")).toList());
        }
    }

    @Test
    void bodiesThatAreNotJsonOrHaveNoTypeAddNothing() throws Exception {
        int before = TestSupport.readEvents(dir).size();
        try (Socket socket = new Socket("127.0.0.1", TraceConstant.PORT_DEFAULT)) {
            OutputStream out = socket.getOutputStream();
            // Both of these frames have valid length headers. The first body is not JSON and the
            // second has no type field.
            send(out, "{not json}");
            send(out, "{\"datas\":{\"sid\":\"1\",\"detail\":{}}}");
            send(out, "{\"type\":\"trace\",\"datas\":{\"sid\":\"2\",\"action\":\"last\",\"detail\":{}}}");
            List<JSONObject> events = TestSupport.awaitEvents(dir, before + 1);
            // After the valid event appears, the test waits 300 ms more and reads again, so a late
            // line from the first two frames would still be counted.
            Thread.sleep(300);
            events = TestSupport.readEvents(dir);
            assertEquals(before + 1, events.size());
            assertEquals("last", events.get(before).getString("event"));
        }
    }

    @Test
    void closedClientIsDroppedFromTheSocketList() throws Exception {
        // This socket is closed by hand below, not by try-with-resources. The loop waits up to 5 s
        // for the server to record the client.
        Socket socket = new Socket("127.0.0.1", TraceConstant.PORT_DEFAULT);
        for (int i = 0; i < 50 && TraceConstant.getSocketLists().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertFalse(TraceConstant.getSocketLists().isEmpty());
        socket.close();
        for (int i = 0; i < 50 && !TraceConstant.getSocketLists().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // This needs every client from the other tests to be gone too, since the list is shared.
        assertTrue(TraceConstant.getSocketLists().isEmpty());
    }

    @Test
    void portOutsideTheRangeFallsBackToTheDefault() {
        // Nothing listens on the configured 9000, because the server is on
        // TraceConstant.PORT_DEFAULT.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 9000).close());
    }
}
