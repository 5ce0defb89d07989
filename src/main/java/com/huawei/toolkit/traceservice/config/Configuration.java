/*
 * Holds the process-wide tool settings in a lazily created singleton, fed by two sources: setters
 * that TraceServiceConfig calls with start arguments, and the tool properties read through
 * DevEcoDeviceToolProperties. For the int getters and several string getters, a stored value wins,
 * and 0 or an empty string means unset. In that case the getter falls back to the properties entry
 * named by a ConfigKey constant. The fallback is not stored, so each call reads the properties
 * again. The remaining getters return only what a setter stored, or null.
 */
package com.huawei.toolkit.traceservice.config;

import com.huawei.toolkit.traceservice.constant.ConfigKey;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * configuration
 *
 */
public class Configuration {

    private static final Logger log = LoggerFactory.getLogger(Configuration.class);

    /**
     * Int fields hold values taken from start arguments; 0 means not set, and so does text that
     * TraceServiceConfig failed to parse, since that also becomes 0.
     */
    private int threadDelayTime;

    private int threadCycleTime;

    private int programExitDelayTime;

    private int writeHeartbeatTime;

    private int socketServerPort;

    /**
     * String fields follow the same rule for getters that have a fallback: null or "" means not
     * set.
     */
    private String defaultEnv;

    private String appId;

    private String appSecret;

    private String innerAppSecret;

    private String userName;

    private String passWord;

    private String scheme;

    private String hostName;

    private int port;

    private String countryCode;

    private String fileSaveAddress;

    private String ideVersion;

    private String workFolder;

    private String contentFolder;

    private String serviceFlag;

    /**
     * The JVM initializes this holder once, on first access from getInstance, so the singleton is
     * created lazily, and class-init locking keeps it to a single instance.
     */
    private static class ConfigurationHolder {
        private static final Configuration CONFIGURATION_INSTANCE = new Configuration();
    }

    /**
     * Reads the property for key and parses it as a decimal int. A missing or empty value, or text
     * such as "10s" that is not an int, is logged and gives 0, which looks the same to callers as
     * an unset value.
     */
    private int parseStringToInt(String key) {
        String valueStr = DevEcoDeviceToolProperties.getProperty(key);
        if (StringUtils.isEmpty(valueStr)) {
            log.error("deveco-device-tool.properties is not set {}", key);
            return 0;
        }
        try {
            return Integer.parseInt(valueStr);
        } catch (NumberFormatException e) {
            log.error("deveco-device-tool.properties types of {} is error", key);
            return 0;
        }
    }

    /**
     * Returns the property value unchanged; an empty or missing value is only logged, so callers
     * may get "" or null.
     */
    private String checkStr(String key) {
        String valueStr = DevEcoDeviceToolProperties.getProperty(key);
        if (StringUtils.isEmpty(valueStr)) {
            log.error("deveco-device-tool.properties is not set {}", key);
        }
        return valueStr;
    }

    /**
     * 读取deveco.device.tool.threadDelayTime 配置参数
     *
     * @return
     */
    public int getThreadDelayTime() {
        // A stored 0 counts as unset, so a start argument threadDelayTime=0 still returns the
        // value from the properties.
        if (this.threadDelayTime != 0) {
            return this.threadDelayTime;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_THREADDELAYTIME.getKey();
        return parseStringToInt(key);
    }

    /**
     * 读取deveco.device.tool.threadCycleTime 配置参数
     *
     * @return
     */
    public int getThreadCycleTime() {
        if (this.threadCycleTime != 0) {
            return this.threadCycleTime;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_THREADCYCLETIME.getKey();
        return parseStringToInt(key);
    }

    /**
     * 读取deveco.device.tool.programExitDelayTime 配置参数
     *
     * @return
     */
    public int getProgramExitDelayTime() {
        // A value set through TraceServiceConfig has already been multiplied by
        // TraceConstant.SECOND_TIME, but the properties fallback is returned as read, with no
        // scaling.
        if (this.programExitDelayTime != 0) {
            return this.programExitDelayTime;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_PROGRAMEXITDELAYTIME.getKey();
        return parseStringToInt(key);
    }

    /**
     * 读取deveco.device.tool.writeHeartbeatTime 配置参数
     *
     * @return
     */
    public int getWriteHeartbeatTime() {
        // Same scaling rule as getProgramExitDelayTime: a stored value is already multiplied by
        // TraceConstant.SECOND_TIME, while the fallback is not.
        if (this.writeHeartbeatTime != 0) {
            return this.writeHeartbeatTime;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_WRITEHEARTBEATTIME.getKey();
        return parseStringToInt(key);
    }

    /**
     * 读取deveco.device.tool.socketServerPort 配置参数
     *
     * @return
     */
    public int getSocketServerPort() {
        if (this.socketServerPort != 0) {
            return this.socketServerPort;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_SOCKETSERVERPORT.getKey();
        return parseStringToInt(key);
    }

    /**
     * 读取deveco.device.tool.space.default.env
     *
     * @return 配置参数
     */
    public String getDefaultEnv() {
        // The fallback may itself be empty or null; configTraceSpace checks the result and reports
        // SPACE_PARAM_READ_ERROR.
        if (!StringUtils.isEmpty(this.defaultEnv)) {
            return this.defaultEnv;
        }
        String key = ConfigKey.SPACE_DEFAULT_ENV.getKey();
        return checkStr(key);
    }

    /**
     * 读取 deveco.device.tool.country.code
     *
     * @return 配置参数
     */
    public String getCountryCode() {
        if (!StringUtils.isEmpty(this.countryCode)) {
            return this.countryCode;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_COUNTRY_CODE.getKey();
        return checkStr(key);
    }

    /**
     * Has no properties fallback, so it returns null until setFileSaveAddress is called.
     */
    public String getFileSaveAddress() {
        return this.fileSaveAddress;
    }

    /**
     * 读取 deveco.device.tool.space.appid
     *
     * @return 配置参数
     */
    public String getAppId() {
        if (!StringUtils.isEmpty(this.appId)) {
            return this.appId;
        }
        String key = ConfigKey.SPACE_APPID.getKey();
        return checkStr(key);
    }

    /**
     * 读取 deveco.device.tool.space.appsecret
     *
     * @return 配置参数
     */
    public String getAppSecret() {
        // TraceServiceConfig asks for this secret only when the default env is "space-pro"; every
        // other env uses getInnerAppSecret.
        if (!StringUtils.isEmpty(this.appSecret)) {
            return this.appSecret;
        }
        String key = ConfigKey.SPACE_APPSECRET.getKey();
        return checkStr(key);
    }

    /**
     * 读取内部 appsecret 配置参数
     *
     * @return 配置参数
     */
    public String getInnerAppSecret() {
        if (!StringUtils.isEmpty(this.innerAppSecret)) {
            return this.innerAppSecret;
        }
        String key = ConfigKey.SPACE_INNER_APPSECRET.getKey();
        return checkStr(key);
    }

    /**
     * Has no fallback; TraceServiceConfig passes the work and content folders to proxy decryption
     * only when both are non-empty.
     */
    public String getWorkFolder() {
        return this.workFolder;
    }

    public String getContentFolder() {
        return this.contentFolder;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassWord() {
        return this.passWord;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getHostName() {
        return this.hostName;
    }

    public String getIdeVersion() {
        return this.ideVersion;
    }

    /**
     * When no serviceFlag start argument was given, this reads DEVECO_DEVICETOOL_SERVICE_FLAG.
     */
    public String getServiceFlag() {
        if (!StringUtils.isEmpty(this.serviceFlag)) {
            return this.serviceFlag;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_SERVICE_FLAG.getKey();
        return checkStr(key);
    }

    /**
     * Unlike scheme and hostName, the port falls back to the properties when it is 0.
     */
    public int getPort() {
        if (this.port != 0) {
            return this.port;
        }
        String key = ConfigKey.DEVECO_DEVICETOOL_PORT.getKey();
        return parseStringToInt(key);
    }

    /**
     * Setting 0 does not pin an int setting to 0: its getter reads the properties again.
     */
    public void setThreadDelayTime(int threadDelayTime) {
        this.threadDelayTime = threadDelayTime;
    }

    public void setThreadCycleTime(int threadCycleTime) {
        this.threadCycleTime = threadCycleTime;
    }

    public void setProgramExitDelayTime(int programExitDelayTime) {
        this.programExitDelayTime = programExitDelayTime;
    }

    public void setWriteHeartbeatTime(int writeHeartbeatTime) {
        this.writeHeartbeatTime = writeHeartbeatTime;
    }

    public void setSocketServerPort(int socketServerPort) {
        this.socketServerPort = socketServerPort;
    }

    public void setDefaultEnv(String defaultEnv) {
        this.defaultEnv = defaultEnv;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setInnerAppSecret(String innerAppSecret) {
        this.innerAppSecret = innerAppSecret;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFileSaveAddress(String fileSaveAddress) {
        this.fileSaveAddress = fileSaveAddress;
    }

    public void setIdeVersion(String ideVersion) {
        this.ideVersion = ideVersion;
    }

    public void setWorkFolder(String workFolder) {
        this.workFolder = workFolder;
    }

    public void setContentFolder(String contentFolder) {
        this.contentFolder = contentFolder;
    }

    public void setServiceFlag(String serviceFlag) {
        this.serviceFlag = serviceFlag;
    }

    /**
     * Every caller gets the same instance, so values set during startup are seen by all later
     * readers.
     */
    public static Configuration getInstance() {
        return ConfigurationHolder.CONFIGURATION_INSTANCE;
    }
}
