/*
 * Decrypts a given file through two layers of AES-GCM, using keys built from files under a work
 * folder. The contents of the files in its dog folder are XORed with a built-in component to form
 * a password. PBKDF2 with HMAC-SHA512 turns that password and the text of apple/content into a
 * root key. The root key decrypts cat/content into a work key, and the work key decrypts the
 * target file. Checked failures are logged and give an empty string or empty array, so
 * proxyDecrypt returns an empty string when any layer fails.
 */
package com.huawei.toolkit.traceservice.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesGcmUtils {
    private static final Logger log = LoggerFactory.getLogger(AesGcmUtils.class);
    private static final String ENCODING = "utf-8";
    private static final String DOG_FOLDER = "dog";
    private static final String APPLE_FOLDER = "apple";
    private static final String CAT_FOLDER = "cat";
    private static final String CONTENT_FOLDER = "content";
    private static final String ROOT_COMPONENT = "REPLACE_WITH_ROOT_COMPONENT_0000";
    private static final String PBKDF2_WITH_HMAC_SHA512 = "PBKDF2WithHmacSHA512";
    /**
     * Layout sizes used by decrypt: a 64-byte leading block, then a 16-byte IV.
     */
    public static final int AES_IV_LENGTH = 16;
    public static final int SALT_LENGTH = 64;
    public static final int RADIX = 16;
    /**
     * Used both as the PBKDF2 output length and as the GCM tag length, both in bits, so the root
     * key hash is 16 bytes.
     */
    public static final int KEY_LENGTH = 128;
    /**
     * Length of the password buffer built by combinedComponents.
     */
    public static final int CHAR_LENGTH = 32;
    private static final String ALGORITHM = "AES";
    private static final Integer PBKDF_TIMES = 10000;
    private static final String PATTERN = "AES/GCM/NoPadding";

    // Read the Json file
    private static String readJsonFile(String fileName) {
        // A missing or empty file gives an empty string without logging, and that empty string
        // still becomes an entry in the key list.
        String jsonStr = "";
        try {
            File jsonFile = new File(fileName);
            String readFile = jsonFile.getCanonicalPath();
            if (!jsonFile.exists() || jsonFile.length() <= 0) {
                return "";
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(readFile), StandardCharsets.UTF_8)) {
                // Reads one char at a time until the reader reports -1 at end of stream.
                int ch = reader.read();
                StringBuilder stringBuilder = new StringBuilder();
                while (ch != -1) {
                    stringBuilder.append((char) ch);
                    ch = reader.read();
                }
                jsonStr = stringBuilder.toString();
            }
        } catch (IOException e) {
            log.error("readJsonFile: Failed to parse the file.");
        }
        return jsonStr;
    }

    // Read content file
    private static String readContentFile(String filePath) {
        // Reads the same way as readJsonFile, but a missing or empty file is logged; both that
        // case and an IOException give an empty string.
        try {
            File contentFile = new File(filePath);
            String readFile = contentFile.getCanonicalPath();
            if (!contentFile.exists() || contentFile.length() <= 0) {
                log.error("readContentFile: appleFile does not exist or is empty.");
                return "";
            }
            try (Reader reader = new InputStreamReader(new FileInputStream(readFile), StandardCharsets.UTF_8)) {
                int ch = reader.read();
                StringBuilder stringBuilder = new StringBuilder();
                while (ch != -1) {
                    stringBuilder.append((char) ch);
                    ch = reader.read();
                }
                return stringBuilder.toString();
            }
        } catch (
            IOException e) {
            log.error("readContentFile: Failed to parse the file.");
            return "";
        }
    }

    // Decrypt function
    private static byte[] decrypt(String cipherText, SecretKeySpec key) {
        try {
            // Input that is not valid Base64 throws IllegalArgumentException, which none of the
            // catches below handle.
            byte[] encrypted = Base64.getDecoder().decode(cipherText);
            // Bytes 0 to 63 are skipped, bytes 64 to 79 are the IV, and the remainder is
            // ciphertext plus the 16-byte tag. For example, 100 decoded bytes leave 20, that is a
            // 4-byte message and its tag. Fewer than 80 bytes give an empty result.
            if (encrypted.length < SALT_LENGTH + AES_IV_LENGTH) {
                log.error("aesDecrypt(): the content is too short");
                return new byte[]{};
            }
            byte[] iv = Arrays.copyOfRange(encrypted, SALT_LENGTH, SALT_LENGTH + AES_IV_LENGTH);
            Cipher cipher = Cipher.getInstance(PATTERN);
            // The first argument is the tag length in bits, so doFinal expects a 16-byte tag at
            // the end of its input.
            GCMParameterSpec ivspec = new GCMParameterSpec(KEY_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
            return cipher.doFinal(Arrays.copyOfRange(encrypted, SALT_LENGTH + AES_IV_LENGTH, encrypted.length));
        } catch (NoSuchAlgorithmException e) {
            log.error("aesDecrypt(): getInstance - No such algorithm,transformation");
        } catch (InvalidKeyException e) {
            log.error("aesDecrypt(): init - Invalid key!");
        } catch (InvalidAlgorithmParameterException e) {
            log.error("aesDecrypt(): init - Invalid algorithm parameters!");
        } catch (NoSuchPaddingException e) {
            log.error("aesDecrypt():  No such filling parameters!");
        } catch (BadPaddingException e) {
            // A failed GCM tag check raises AEADBadTagException, a BadPaddingException subclass,
            // so it ends up here.
            log.error("aesDecrypt(): False filling parameters!");
        } catch (IllegalBlockSizeException e) {
            log.error("aesDecrypt(): doFinal - The provided block is not filled with!");
        }
        return new byte[]{};
    }

    // Read all files in a directory
    private static List<String> readConfigFolder(String fileFolder) throws IOException {
        List<String> list = new ArrayList<>();
        File file = new File(fileFolder);
        // Files.list does not recurse; each entry directly in the folder is read through
        // getKeyArr, in the order the stream gives.
        try (Stream<Path> paths = Files.list(Paths.get(file.getCanonicalPath()))) {
            paths.forEach(path -> getKeyArr(list, path.toString()));
        }
        return list;
    }

    // Read one file and add its content to the list
    private static void getKeyArr(List<String> list, String filePath) {
        list.add(readJsonFile(filePath));
    }

    // Secondary master key material
    private static char[] getWorkKey(String workFolder) {
        try {
            // A missing dog folder makes Files.list throw an IOException, which gives an empty
            // key.
            List<String> list = readConfigFolder(workFolder + File.separator + DOG_FOLDER);
            // Root component
            list.add(ROOT_COMPONENT);
            // With the root component appended, fewer than three files in the dog folder leave
            // under four entries and give an empty key. With more than three files, the root
            // component falls outside the first four and is not used.
            if (list.size() < 4) {
                return new char[]{};
            }
            return combinedComponents(list.get(0), list.get(1), list.get(2), list.get(3));
        } catch (IOException e) {
            log.error("getWorkKey: hasIOException");
            return new char[]{};

        }
    }

    // Combined factor
    private static char[] combinedComponents(String first, String second, String third, String fourth) {
        // Each output char is the XOR of the four inputs at the same index, for as many indices as
        // the first component has. The other three need at least that many chars and the first at
        // most 32, and unused slots of the 32-char result stay as char zero.
        char[] firstArr = first.toCharArray();
        char[] secondArr = second.toCharArray();
        char[] thirdArr = third.toCharArray();
        char[] fourthArr = fourth.toCharArray();
        char[] arr = new char[CHAR_LENGTH];
        for (int i = 0; i < firstArr.length; i++) {
            arr[i] = (char) (firstArr[i] ^ secondArr[i] ^ thirdArr[i] ^ fourthArr[i]);
        }
        return arr;
    }

    private static String toHex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // Adding 0x100 gives three hex digits and substring(1) drops the leading 1, so each
            // byte gives two digits with a leading zero: 0x0A becomes 266, then "10a", then "0a".
            sb.append(Integer.toString((b & 0xFF) + 0x100, RADIX).substring(1));
        }
        return sb.toString();
    }

    // PBKDF2 encryption
    private static String pbkdfEncrypt(char[] secretKey, byte[] salt) {
        try {
                // A 128-bit hash is 16 bytes, so the returned hex string has 32 characters.
                PBEKeySpec spec = new PBEKeySpec(secretKey, salt, PBKDF_TIMES, KEY_LENGTH);
                SecretKeyFactory skf = SecretKeyFactory.getInstance(PBKDF2_WITH_HMAC_SHA512);
                byte[] hash = skf.generateSecret(spec).getEncoded();
            return toHex(hash);
        } catch (InvalidKeySpecException e) {
            log.error("encryptPBKDF2 Invalid key specification!");
        } catch (
            NoSuchAlgorithmException e) {
            log.error("encryptPBKDF2 No such algorithm!");
        }
        return "";
    }

    public static String proxyDecrypt(String workFolder, String contentFile) {

        try {
            log.info("Proxy: Proxy Resolution Start");
            // Random number
            String salt = readContentFile(workFolder + File.separator + APPLE_FOLDER + File.separator + CONTENT_FOLDER);

            // An empty salt gives an empty result.
            if (StringUtils.isEmpty(salt)) {
                log.error("salt is null!");
                return "";
            }
            // work material
            String workMaterial = readContentFile(
                workFolder + File.separator + CAT_FOLDER + File.separator + CONTENT_FOLDER);

            // pbkdf encrypt
            String rootKey = pbkdfEncrypt(getWorkKey(workFolder), salt.getBytes(ENCODING));
            // Decrypt AES
            byte[] workKey = decrypt(workMaterial, new SecretKeySpec(rootKey.getBytes(ENCODING), ALGORITHM));
            // An empty work key gives an empty result.
            if (workKey.length <= 1) {
                log.error("work is null!");
                return "";
            }
            // Decrypted with the same layout: 64 skipped bytes, the IV, then ciphertext and tag. A
            // file that cannot be decrypted gives zero bytes and so an empty string.
            String encryptContent = readContentFile(contentFile);

            // Decrypt AES
            return new String(decrypt(encryptContent, new SecretKeySpec(workKey, ALGORITHM)), ENCODING);
        } catch (IOException e) {
            log.error("proxy decrypt failed!");
            return "";
        }
    }
}
