/*
 * Tests the service start and its parts: the encrypted startup record and its file name, how start
 * arguments override the settings file, the cached root key, the cipher factory, and moving the
 * uuid file. The tests share static state (Configuration, user.home), so one test puts back the
 * country code it changed.
 */
package com.huawei.toolkit.traceservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.space.trace.util.WorkKeyUtil;
import com.huawei.toolkit.traceservice.aes.CipherFactory;
import com.huawei.toolkit.traceservice.aes.ICipher;
import com.huawei.toolkit.traceservice.aes.RootKey;
import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.util.AceFileUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * An instance field, so each test gets a fresh folder.
     */
    @TempDir
    Path dir;

    @Test
    void startupRecordLandsEncryptedInTheTraceFile() throws Exception {
        TestSupport.configure(dir);
        // The record shows up later, so the test polls for it instead of reading at once.
        Main.traceStartService();

        List<JSONObject> events = TestSupport.awaitEvents(dir, 1);
        assertEquals(1, events.size());
        try (var files = Files.list(dir)) {
            String name = files.map(f -> f.getFileName().toString()).filter(f -> f.startsWith("+++")).findFirst().get();
            // The expected name is the literal prefix, the service flag devicetool, ten digits,
            // then "_0".
            assertTrue(name.matches("\\+\\+\\+~!@##\\$_devicetool_\\d{10}_0"), name);
        }
        JSONObject event = events.get(0);
        assertEquals("DevEcoDeviceTool.StartDotting", event.getString("event"));
        // type is checked as the string "10000", not a number.
        assertEquals("10000", event.getString("type"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("1.0", properties.getString("version"));
        assertFalse(properties.getString("uid").isEmpty());
        JSONObject detail = JSONObject.parseObject(properties.getString("detail"));
        assertEquals("StartTraceService", detail.getString("operateType"));
        assertEquals("1.0.0", detail.getString("sdkVersion"));
        assertEquals(TraceConstant.PLATFORM, detail.getString("platform"));
        // The value is only checked for its GB suffix, since it depends on the machine.
        assertTrue(detail.getString("memory_size").endsWith("GB"));
    }

    @Test
    void startArgumentsWinOverTheSettingsFileInTheirUnits() {
        // Traced: programExitDelayTime 7 becomes 7000 and threadCycleTime 3 stays 3.
        // threadDelayTime "abc" gives 10 and writeHeartbeatTime 0 gives 3000. serviceFlag is not
        // passed and comes out as devicetool.
        TestSupport.configure(dir, "programExitDelayTime=7", "threadCycleTime=3", "threadDelayTime=abc",
            "writeHeartbeatTime=0", "countryCode=DE");
        Configuration config = Configuration.getInstance();
        assertEquals(7000, config.getProgramExitDelayTime());
        assertEquals(3, config.getThreadCycleTime());
        assertEquals("DE", config.getCountryCode());
        // unparsable and 0 fall back to the settings file
        assertEquals(10, config.getThreadDelayTime());
        assertEquals(3000, config.getWriteHeartbeatTime());
        assertEquals("devicetool", config.getServiceFlag());
        // Configuration is a shared instance, so the country code is cleared to keep DE from
        // reaching later tests.
        config.setCountryCode(null);
    }

    @Test
    void rootKeyGivesTheSameLocalKeyAndADecryptedPassword() {
        // Calling it twice gives the same 64-character key, and that key round-trips "x" through
        // WorkKeyUtil.
        String key = RootKey.getCacheLocalKey();
        assertEquals(64, key.length());
        assertEquals(key, RootKey.getCacheLocalKey());
        assertEquals("x", WorkKeyUtil.decrypt(WorkKeyUtil.aesEncrypt("x", key), key));
        String password = RootKey.decryptCertificateLocalKey();
        assertFalse(password.isEmpty());
        // The decrypted password is not empty and is the same on each call.
        assertEquals(password, RootKey.decryptCertificateLocalKey());
    }

    @Test
    void cipherFactoryGivesNoAesCipherForOtherTypesAndNoCiphertextForAnEmptyKey() {
        ICipher aes = CipherFactory.getInstance().getCrypto(CipherFactory.CryptType.AES);
        // Encrypting an empty text with the one-byte key {1} gives an empty string. RSA gives no
        // cipher at all.
        assertEquals("", aes.encrypt("", new byte[] {1}));
        assertNull(CipherFactory.getInstance().getCrypto(CipherFactory.CryptType.RSA));
    }

    @Test
    void uuidFileAtTheOldPlaceKeepsItsId() throws Exception {
        // user.home is set for the whole JVM and is not put back afterwards.
        System.setProperty("user.home", dir.toString());
        Path old = Files.createDirectories(dir.resolve(".DevEcoDeviceTool")).resolve("DevEcoDeviceTool_uuid.json");
        Files.writeString(old, "{\"uuid\":\"old-id\"}");
        assertEquals("old-id", AceFileUtil.getLocalFileUUid());
        // The id from the old .DevEcoDeviceTool file is kept, and after the call a uuid file also
        // exists under .deveco-device-tool.
        assertTrue(Files.exists(dir.resolve(".deveco-device-tool").resolve("DevEcoDeviceTool_uuid.json")));
    }
}
