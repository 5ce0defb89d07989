package com.huawei.toolkit.traceservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.space.trace.App;
import com.huawei.space.trace.model.singleton.PublicProxy;
import com.huawei.toolkit.traceservice.bean.ProxyInfo;
import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.config.TraceServiceConfig;
import com.huawei.toolkit.traceservice.socketserver.ReadServerDataThread;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyTest {
    @TempDir
    Path dir;

    @AfterEach
    void dropProxy() {
        if (PublicProxy.getInstance().getHttpHost() != null) {
            App.setPublicProxy(null, null);
        }
        Configuration.getInstance().setWorkFolder(null);
        Configuration.getInstance().setContentFolder(null);
    }

    /**
     * Writes the proxy files as the IDE does, through the IDE stand-in in stubs/.
     */
    private void writeProxyFiles(Path work, Path content, String proxyUrl) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "stubs/IdeProxyFiles.java", work.toString(), content.toString(),
            proxyUrl).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    private static void assertProxy(String host, int port, String user, String password) {
        PublicProxy proxy = PublicProxy.getInstance();
        assertEquals(host, proxy.getHttpHost().getHostName());
        assertEquals(port, proxy.getHttpHost().getPort());
        assertEquals(user, proxy.getUsernamePasswordCredentials().getUserName());
        assertEquals(password, new String(proxy.getUsernamePasswordCredentials().getUserPassword()));
    }

    @Test
    void proxyFilesSetThePublicProxyAtStartAndOnUpdateProxy() throws Exception {
        Path work = dir.resolve("work");
        Path content = dir.resolve("proxy");
        writeProxyFiles(work, content, "http://tp:secret@proxy.example:3128");
        TestSupport.configure(dir, "workFolder=" + work, "contentFolder=" + content);
        TraceServiceConfig.setTraceProxy(work.toString(), content.toString());
        assertProxy("proxy.example", 3128, "tp", "secret");

        writeProxyFiles(work, content, "https://other:pa:ss@proxy2.example");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            OutputStream out = client.getOutputStream();
            out.write("0012update_proxy".getBytes(StandardCharsets.US_ASCII));
            client.shutdownOutput();
            new ReadServerDataThread(accepted).run();
        }
        assertProxy("proxy2.example", 443, "other", "pa:ss");
    }

    @Test
    void proxyWithoutCredentialsIsSetAndUnreadableProxyFilesSetNone() throws Exception {
        Path work = dir.resolve("work");
        Path content = dir.resolve("proxy");
        writeProxyFiles(work, content, "http://proxy.example:3128");
        TraceServiceConfig.setTraceProxy(work.toString(), content.toString());
        assertEquals("proxy.example", PublicProxy.getInstance().getHttpHost().getHostName());
        assertEquals(3128, PublicProxy.getInstance().getHttpHost().getPort());
        assertNull(PublicProxy.getInstance().getUsernamePasswordCredentials());
        App.setPublicProxy(null, null);

        // a URL whose credentials cannot be parsed, then a short content file, no work key, no salt
        writeProxyFiles(work, content, "http://:x:pw@proxy.example:3128");
        TraceServiceConfig.setTraceProxy(work.toString(), content.toString());
        assertNull(PublicProxy.getInstance().getHttpHost());
        Files.writeString(content, "c2hvcnQ=");
        TraceServiceConfig.setTraceProxy(work.toString(), content.toString());
        assertNull(PublicProxy.getInstance().getHttpHost());
        Files.delete(work.resolve("cat").resolve("content"));
        TraceServiceConfig.setTraceProxy(work.toString(), content.toString());
        assertNull(PublicProxy.getInstance().getHttpHost());
        Files.delete(work.resolve("apple").resolve("content"));
        TraceServiceConfig.setTraceProxy(work.toString(), content.toString());
        assertNull(PublicProxy.getInstance().getHttpHost());
    }

    private static void assertInfo(String url, String host, int port, String user, String password) {
        ProxyInfo info = TraceServiceConfig.getTraceProxy(url);
        assertEquals(host, info.getHostName(), url);
        assertEquals(port, info.getPort(), url);
        assertEquals(user, info.getUserName(), url);
        assertEquals(password, info.getPassword(), url);
    }

    @Test
    void proxyUrlRules() {
        assertInfo("http://user:pw@proxy.local:3128", "proxy.local", 3128, "user", "pw");
        assertInfo("http://user:pw@proxy.local", "proxy.local", 80, "user", "pw");
        assertInfo("https://user:pw@proxy.local", "proxy.local", 443, "user", "pw");
        assertInfo("https://user:pw@proxy.local:0", "proxy.local", 443, "user", "pw");
        assertInfo("http://proxy.local:8080", "proxy.local", 8080, "", "");
        assertInfo("https://proxy.local", "proxy.local", 443, "", "");
        assertInfo("http://proxy.local", "proxy.local", 80, "", "");
        assertInfo("http://a", "", 0, "", "");
    }
}
