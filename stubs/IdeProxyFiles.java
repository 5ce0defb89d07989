// Stand-in for the IDE's part that writes its proxy settings, encrypted, for the trace service to read
// (AesGcmUtils.proxyDecrypt). JDK only. Run: java stubs/IdeProxyFiles.java <workFolder> <contentFile> <proxyUrl>
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class IdeProxyFiles {
    // The service's fourth key component, as it stands in the service.
    static final String ROOT_COMPONENT = "REPLACE_WITH_ROOT_COMPONENT_0000";
    static final int COMPONENT_LENGTH = 32;
    static final int LEADING_BYTES = 64;
    static final int IV_LENGTH = 16;
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/IdeProxyFiles.java <workFolder> <contentFile> <proxyUrl>");
            System.exit(2);
        }
        Path work = Path.of(args[0]);
        Path dog = work.resolve("dog");
        Files.createDirectories(dog);
        try (var old = Files.list(dog)) {
            for (Path file : old.toList()) {
                Files.delete(file);
            }
        }
        char[] password = ROOT_COMPONENT.toCharArray();
        for (int i = 0; i < 3; i++) {
            String component = HexFormat.of().formatHex(randomBytes(COMPONENT_LENGTH / 2));
            Files.writeString(dog.resolve("component" + i), component);
            for (int j = 0; j < COMPONENT_LENGTH; j++) {
                password[j] ^= component.charAt(j);
            }
        }
        String salt = HexFormat.of().formatHex(randomBytes(16));
        write(work.resolve("apple").resolve("content"), salt);

        // Root key: PBKDF2 (HMAC-SHA512, 10000 rounds, 128 bits) as lower-case hex, whose ASCII bytes are the AES key.
        PBEKeySpec spec = new PBEKeySpec(password, salt.getBytes(StandardCharsets.UTF_8), 10000, 128);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
        byte[] rootKey = HexFormat.of().formatHex(hash).getBytes(StandardCharsets.UTF_8);
        byte[] workKey = randomBytes(32);
        write(work.resolve("cat").resolve("content"), encrypt(rootKey, workKey));
        write(Path.of(args[1]), encrypt(workKey, args[2].getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * Base64 of 64 leading bytes, a 16-byte IV, then the AES-GCM ciphertext with its 128-bit tag.
     */
    static String encrypt(byte[] key, byte[] plain) throws Exception {
        byte[] iv = randomBytes(IV_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(randomBytes(LEADING_BYTES));
        out.write(iv);
        out.write(cipher.doFinal(plain));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static void write(Path file, String text) throws Exception {
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Files.writeString(file, text);
    }
}
