// Stand-in for the cloud servers that the trace SDK talks to: the GRS server and the trace collector.
// JDK only. Run from the project root: java stubs/CloudStandIn.java [port]   (default 18443)
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A plain HTTP/1.1 server on TLS, one request per connection, that writes its own header lines.
 */
public class CloudStandIn {
    static final String SERVICE_NAME = "com.huawei.devecostudio.tracelog";
    static final char[] STORE_PASSWORD = "standin-pass".toCharArray();
    static final int RSA_BLOCK = 384;
    static PrivateKey privateKey;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        List<String> keyLines = Files.readAllLines(Path.of("stubs/collector-private-key.txt"));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(
            new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyLines.get(keyLines.size() - 1).trim())));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        String root = "https://localhost:" + port;
        SSLServerSocket server = (SSLServerSocket) ssl.getServerSocketFactory()
            .createServerSocket(port, 50, InetAddress.getByName("localhost"));
        System.out.println("GRS at " + root + "/grs, collector at " + root + "/common/hmshimaintqrt");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, root)).start();
        }
    }

    static void serve(Socket socket, String root) {
        // Each connection carries one request and is closed after the answer, whereas an HTTP/1.1
        // server keeps the connection open for further requests by default.
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring("content-length:".length()).trim());
                }
            }
            // Only a body announced by Content-Length is read, whereas an HTTP/1.1 server must
            // also accept a chunked body. A chunked upload here leaves length at 0, so the body is
            // empty, inflate throws on its first pass because the inflater needs input, and
            // collect answers 400.
            byte[] body = in.readNBytes(length);
            String method = requestLine[0];
            String target = requestLine.length > 1 ? requestLine[1] : "";
            OutputStream out = socket.getOutputStream();
            if ("GET".equals(method) && target.startsWith("/grs?issue_country=")) {
                System.out.println("GRS lookup for " + target.substring("/grs?issue_country=".length()));
                answer(out, 200, "Cache-Control: max-age=3600\r\n", "{\"isSuccess\":\"1\",\"services\":{\""
                    + SERVICE_NAME + "\":{\"ROOT\":\"" + root + "\"}}}");
            } else if ("POST".equals(method) && target.equals("/common/hmshimaintqrt")) {
                boolean decoded = collect(body);
                answer(out, decoded ? 200 : 400, "", "{\"resultCode\":" + (decoded ? 0 : 1) + "}");
            } else {
                answer(out, 404, "", "{}");
            }
        } catch (Exception e) {
            System.out.println("request failed: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
            if (ch != '\r') {
                line.write(ch);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /**
     * Undoes the SDK's batch: inflate, RSA-decrypt the header's chifer into the batch key, AES-GCM-decrypt
     * the event (hex: 12-byte IV, then ciphertext and tag) and inflate it, then print each event.
     */
    static boolean collect(byte[] body) {
        try {
            String pkg = new String(inflate(body), StandardCharsets.UTF_8);
            HexFormat hex = HexFormat.of();
            byte[] chifer = hex.parseHex(field(pkg, "chifer"));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            for (int i = 0; i < chifer.length; i += RSA_BLOCK) {
                key.write(rsa.doFinal(chifer, i, RSA_BLOCK));
            }
            byte[] event = hex.parseHex(field(pkg, "event"));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex.parseHex(key.toString(StandardCharsets.UTF_8)), "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(event, 12)));
            String batch = new String(inflate(aes.doFinal(event, 12, event.length - 12)), StandardCharsets.UTF_8);
            List<String> events = arrayElements(batch, "\"events\":[");
            System.out.println("batch of " + events.size() + " events");
            events.forEach(System.out::println);
            return true;
        } catch (Exception e) {
            System.out.println("undecodable upload: " + e);
            return false;
        }
    }

    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\":\"([0-9a-fA-F]+)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("no " + name);
        }
        return matcher.group(1);
    }

    /**
     * The top-level objects of the JSON array that follows marker, each as its own text.
     */
    static List<String> arrayElements(String json, String marker) {
        int at = json.indexOf(marker);
        if (at < 0) {
            throw new IllegalArgumentException("no events");
        }
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = at + marker.length(); i < json.length(); i++) {
            char ch = json.charAt(i);
            if (inString) {
                if (ch == '\\') {
                    i++;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{' || ch == '[') {
                if (depth++ == 0) {
                    start = i;
                }
            } else if (ch == '}' || ch == ']') {
                if (depth == 0) {
                    break;
                }
                if (--depth == 0) {
                    elements.add(json.substring(start, i + 1));
                }
            }
        }
        return elements;
    }

    static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new IllegalArgumentException("truncated deflate data");
            }
            out.write(buffer, 0, count);
        }
        inflater.end();
        return out.toByteArray();
    }

    static void answer(OutputStream out, int code, String extraHeaders, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\n"
            + extraHeaders + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
