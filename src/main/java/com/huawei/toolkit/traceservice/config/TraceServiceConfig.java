/*
 * Applies start arguments of the form key=value to the Configuration singleton, then passes the
 * trace settings to App. These are the environment, country code and app id, a secret chosen by
 * environment, keys from RootKey, an optional proxy and a file save address. config parses args
 * into a map and sends each known key to a setter through actionsMap. It then calls
 * configTraceSpace, which reads the values back through the Configuration getters and their
 * properties fallbacks. The proxy is decrypted from the work and content folders, and
 * getTraceProxy parses it into a ProxyInfo.
 */
package com.huawei.toolkit.traceservice.config;

import com.huawei.space.trace.App;
import com.huawei.toolkit.traceservice.aes.RootKey;
import com.huawei.toolkit.traceservice.bean.ProxyInfo;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.exception.ErrorCode;
import com.huawei.toolkit.traceservice.exception.TraceExceptionCatch;
import com.huawei.toolkit.traceservice.util.AesGcmUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.core5.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载配置
 */
public class TraceServiceConfig {

    private static final Logger log = LoggerFactory.getLogger(TraceServiceConfig.class);

    /**
     * getTraceProxy tests the three patterns in order: credentials with a port, credentials
     * without a port, then a port without credentials; any other URL goes to the plain-host
     * branch.
     */
    private static final String PROXY_PATTERN_AUTH_PORT = "^((https|http)://).+:.+@.+:\\d{1,6}$";

    private static final String PROXY_PATTERN_AUTH = "^((https|http)://).+:.+@.+";

    private static final String PROXY_PATTERN_PORT = "^((https|http)://).+:\\d{1,6}$";

    private static String SCHEME = "http";

    private static String HTTPS_SCHEME = "https";

    private static String HTTPS_PORT = "443";

    private static String HTTP_PORT = "80";

    private static int HTTPS_SCHEME_LENGTH = 5;

    private static int HTTP_LENGTH = 7;

    private static int HTTPS_LENGTH = 8;

    /**
     * URLs shorter than 10 characters are not parsed and yield an empty ProxyInfo.
     */
    private static int URL_MIN_LENGTH = 10;

    /**
     * Maps each accepted start-argument name to a setter. Int values pass through
     * parseStringToInt, so non-numeric text becomes 0, which Configuration treats as unset. The
     * exit-delay and heartbeat values are multiplied by TraceConstant.SECOND_TIME before they are
     * stored.
     */
    private static Map<String, BiConsumer<String, Configuration>> actionsMap = new HashMap<String, BiConsumer<String, Configuration>>() {
        {
            put("threadDelayTime", (value, instance) -> instance.setThreadDelayTime(parseStringToInt(value)));
            put("threadCycleTime", (value, instance) -> instance.setThreadCycleTime(parseStringToInt(value)));
            put("programExitDelayTime", (value, instance) ->
                instance.setProgramExitDelayTime(parseStringToInt(value) * TraceConstant.SECOND_TIME));
            put("writeHeartbeatTime", (value, instance) ->
                instance.setWriteHeartbeatTime(parseStringToInt(value) * TraceConstant.SECOND_TIME));
            put("defaultEnv", (value, instance) -> instance.setDefaultEnv(value));
            put("socketServerPort", (value, instance) -> instance.setSocketServerPort(parseStringToInt(value)));
            put("scheme", (value, instance) -> instance.setScheme(value));
            put("hostName", (value, instance) -> instance.setHostName(value));
            put("port", (value, instance) -> instance.setPort(parseStringToInt(value)));
            put("userName", (value, instance) -> instance.setUserName(value));
            put("password", (value, instance) -> instance.setPassWord(value));
            put("countryCode", (value, instance) -> instance.setCountryCode(value));
            put("serviceFlag", (value, instance) -> instance.setServiceFlag(value));
            put("fileSaveAddress", (value, instance) -> instance.setFileSaveAddress(value));
            put("ideVersion", (value, instance) -> instance.setIdeVersion(value));
            put("workFolder", (value, instance) -> instance.setWorkFolder(value));
            put("contentFolder", (value, instance) -> instance.setContentFolder(value));
        }
    };

    /**
     * config
     *
     * @param args
     */
    public static void config(String[] args) {

        Configuration instance = Configuration.getInstance();

        // For example, {"port=8080", "hostName=h", "foo"} gives a map holding port and hostName;
        // "foo" has no '=' and is dropped.
        Map<String, String> startMaps = parseToMap(args);

        Set<Map.Entry<String, String>> entries = startMaps.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                BiConsumer<String, Configuration> action = actionsMap.get(key);
                // unknown start parameters are ignored
                if (action != null) {
                    action.accept(value, instance);
                }
            }
        }
        // Runs after the start arguments are stored, so its getter calls see them before falling
        // back to the properties.
        configTraceSpace(instance);
    }

    private static void configTraceSpace(Configuration instance) {
        log.info("config trace space start");

        String env = instance.getDefaultEnv();
        log.info("defatult env : {}", env);
        String countryCode = instance.getCountryCode();
        String appId = instance.getAppId();
        // Each missing value is reported through catchError, and the code here continues after the
        // report.
        if (StringUtils.isEmpty(env) || StringUtils.isEmpty(countryCode) || StringUtils.isEmpty(appId)) {
            TraceExceptionCatch.catchError(ErrorCode.SPACE_PARAM_READ_ERROR);
        }
        String appSecret;
        // Only the env "space-pro" uses the app secret; any other env, including an empty one,
        // uses the inner secret.
        if ("space-pro".equals(env)) {
            appSecret = instance.getAppSecret();
        } else {
            appSecret = instance.getInnerAppSecret();
        }
        if (StringUtils.isEmpty(appSecret)) {
            TraceExceptionCatch.catchError(ErrorCode.SPACE_APPSECRET_NULL);
        }
        String workFolder = instance.getWorkFolder();
        String contentFolder = instance.getContentFolder();
        App.setConfig(env, countryCode, appId, appSecret);

        App.setLocalKey(RootKey.getCacheLocalKey(), RootKey.decryptCertificateLocalKey());

        // The proxy is attempted only when both folder values are non-empty, because both are
        // passed to proxyDecrypt.
        if (StringUtils.isNoneEmpty(workFolder, contentFolder)) {
            log.info("DeviceToolTraceLog: set proxy");
            setTraceProxy(workFolder, contentFolder);
        } else {
            log.info("cannot need set proxy");
        }

        // A non-blank save address gets a trailing File.separator, so "/data/out" becomes
        // "/data/out/" on Linux; otherwise "" is passed on to setTraceFileSaveAddress.
        String fileAddress = StringUtils.isNoneBlank(instance.getFileSaveAddress()) ?
                instance.getFileSaveAddress() + File.separator : "";
        String serviceFlag = instance.getServiceFlag();
        setTraceFileSaveAddress(fileAddress, serviceFlag);
        log.info("config trace proxy end");
    }

    private static void setTraceFileSaveAddress(String localTargetPath, String serviceFlag) {
        // An empty path becomes "/tmp/" only when os.name contains "linux"; on any other system
        // the empty string is passed to App unchanged.
        if (StringUtils.isEmpty(localTargetPath)) {
            String osType = System.getProperty("os.name").toLowerCase();
            if (osType.contains("linux")) {
                localTargetPath = "/tmp/";
            }
        }
        App.setTraceFileSaveAddress(localTargetPath, serviceFlag);
        log.info("ace trace setting: setTraceFileSaveAddress is ok");
    }

    private static Map<String, String> parseToMap(String[] args) {
        Map<String, String> maps = new HashMap<>();
        if (args != null && args.length > 0) {
            // Keeps only args with an '=' that is neither first nor last. split must then give
            // exactly two parts, so "a=b=c" is dropped. A later duplicate key overwrites an
            // earlier one.
            Arrays.stream(args).filter(arg -> arg.contains("=") && !arg.endsWith("=") && !arg.startsWith("=")).forEach(arg -> {
                String[] split = arg.split("=");
                if (split.length == 2) {
                    maps.put(split[0], split[1]);
                }
            });
        }
        return maps;
    }

    /**
     * readContentFile
     *
     * @param filePath
     * @return
     */
    public static String readContentFile(String filePath) {
        ClassLoader classLoader = DevEcoDeviceToolProperties.class.getClassLoader();
        // filePath names a classpath resource, not a filesystem path, and it is loaded through the
        // same class loader that DevEcoDeviceToolProperties uses.
        if (classLoader != null && !filePath.isEmpty()) {
            InputStream in = classLoader.getResourceAsStream(filePath);
            if (in == null) {
                log.error("getResourceAsStream: is null.");
                return "";
            }
            // Closing the reader closes the resource stream too.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Reads one char at a time until -1, decoding as UTF-8, and returns the whole
                // text; any failure returns "" instead.
                int ch = reader.read();
                StringBuilder stringBuilder = new StringBuilder();
                for (; ch != -1; ch = reader.read()) {
                    stringBuilder.append((char) ch);
                }
                return stringBuilder.toString();
            } catch (IOException e) {
                log.error("readContentFile: Failed to parse the file.");
            }
        } else {
            log.error("readContentFile: Failed to parse the file.");
        }
        return "";
    }

    /**
     * Gives 0 for null or non-numeric text such as "abc", because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    private static int parseStringToInt(String value) {
        int parseInt = 0;
        try {
            parseInt = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.error("start param  is parse error");
        }
        return parseInt;
    }

    /**
     * setTraceProxy
     *
     * @param workFolder
     * @param contentFolder
     */
    public static void setTraceProxy(String workFolder, String contentFolder) {
        // An empty decrypted value means no proxy is configured, and App is left untouched.
        String proxyUrl = AesGcmUtils.proxyDecrypt(workFolder, contentFolder);

        if (StringUtils.isEmpty(proxyUrl)) {
            log.info("proxyUrl is null");
            return;
        }
        ProxyInfo proxyInfo = getTraceProxy(proxyUrl);
        // A proxy URL that could not be parsed gives no host, and no proxy is set.
        if (StringUtils.isEmpty(proxyInfo.getHostName())) {
            log.info("proxy host is null");
            return;
        }
        // The HttpHost always uses the SCHEME constant "http"; the URL's own scheme affects only
        // the default port.
        HttpHost httpHost = new HttpHost(SCHEME, proxyInfo.getHostName(), proxyInfo.getPort());

        // A proxy URL without user and password gives no credentials.
        UsernamePasswordCredentials credentials = StringUtils.isEmpty(proxyInfo.getUserName()) ? null
                : new UsernamePasswordCredentials(proxyInfo.getUserName(), proxyInfo.getPassword().toCharArray());

        App.setPublicProxy(httpHost, credentials);
        log.info("setPublicProxy is ok");
    }

    private static ProxyInfo analysisProxyInfo(String proxyUrl) {
        int begin = proxyUrl.lastIndexOf("@");
        String hostName = StringUtils.substring(proxyUrl, begin + 1);
        String accountStr;
        String scheme;
        String port;
        scheme = proxyUrl.substring(0, HTTPS_SCHEME_LENGTH);
        if (scheme.equalsIgnoreCase(HTTPS_SCHEME)) {
            accountStr = proxyUrl.substring(HTTPS_LENGTH, begin);
            port = HTTPS_PORT;
        } else {
            accountStr = proxyUrl.substring(HTTP_LENGTH, begin);
            port = HTTP_PORT;
        }
        int beginUser = accountStr.indexOf(":");
        String userName = accountStr.substring(0, beginUser);
        String password = accountStr.substring(beginUser + 1);
        ProxyInfo proxyInfo = new ProxyInfo();
        if (!StringUtils.isNoneEmpty(scheme, userName, password, hostName)) {
            log.error("error info is {}, error code is {}", ErrorCode.PROXY_ERROR.getMsg(),
                    ErrorCode.PROXY_ERROR.getCode());
        } else {
            proxyInfo.setUserName(userName);
            proxyInfo.setPort(Integer.parseInt(port));
            proxyInfo.setPassword(password);
            proxyInfo.setHostName(hostName);
        }
        return proxyInfo;
    }

    private static boolean checkProxy(String pattern, String proxyUrl) {
        return Pattern.matches(pattern, proxyUrl);
    }

    /**
     * 解析代理信息
     *
     * @param proxyUrl 代理串
     * @return ProxyInfo 代理信息
     */
    public static ProxyInfo getTraceProxy(String proxyUrl) {
        ProxyInfo proxyInfo = new ProxyInfo();
        if (proxyUrl.length() < URL_MIN_LENGTH) {
            return proxyInfo;
        }
        if (checkProxy(PROXY_PATTERN_AUTH_PORT, proxyUrl)) {
            String port = StringUtils.substringAfterLast(proxyUrl, ":");
            proxyInfo = analysisProxyInfo(proxyUrl.substring(0, proxyUrl.lastIndexOf(":")));
            if (!"0".equals(port)) {
                proxyInfo.setPort(Integer.parseInt(port));
            }
        } else if (checkProxy(PROXY_PATTERN_AUTH, proxyUrl)) {
            proxyInfo = analysisProxyInfo(proxyUrl);
        } else if (checkProxy(PROXY_PATTERN_PORT, proxyUrl)) {
            String port = StringUtils.substringAfterLast(proxyUrl, ":");
            String scheme = proxyUrl.substring(0, HTTPS_SCHEME_LENGTH);
            int end = proxyUrl.lastIndexOf(":");
            String hostName;
            if (scheme.equalsIgnoreCase(HTTPS_SCHEME)) {
                hostName = StringUtils.substring(proxyUrl, HTTPS_LENGTH, end);
            } else {
                hostName = StringUtils.substring(proxyUrl, HTTP_LENGTH, end);
            }
            proxyInfo.setPort(Integer.parseInt(port));
            proxyInfo.setHostName(hostName);
        } else {
            String scheme = proxyUrl.substring(0, HTTPS_SCHEME_LENGTH);
            String hostName;
            String port;
            if (scheme.equalsIgnoreCase(HTTPS_SCHEME)) {
                hostName = StringUtils.substring(proxyUrl, HTTPS_LENGTH);
                port = HTTPS_PORT;
            } else {
                hostName = StringUtils.substring(proxyUrl, HTTP_LENGTH);
                port = HTTP_PORT;
            }
            proxyInfo.setPort(Integer.parseInt(port));
            proxyInfo.setHostName(hostName);
        }

        return proxyInfo;
    }
}
