/*
 * Process-wide settings that other code reads. HttpUtil uses env to build the truststore path
 * under jks/, uses jksPwd as that store's password and sends appId as the App-Id header. The
 * single instance is created lazily with env "space-pro" and country code "CN". Every other field
 * stays null until its setter is called.
 */
package com.huawei.space.trace.model.singleton;

import com.huawei.space.trace.common.Constants;

public class Configuration {
    private String env;

    private String appId;

    private String countryCode;

    private String appSecret;

    private String jksPwd;

    private String localKey;

    private Configuration(String env, String countryCode) {
        this.env = env;
        this.countryCode = countryCode;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getJksPwd() {
        return jksPwd;
    }

    public void setJksPwd(String jksPwd) {
        this.jksPwd = jksPwd;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public static Configuration getInstance() {
        return ConfigurationHolder.CONFIGURATION_INSTANCE;
    }

    /**
     * The JVM loads this holder only on the first getInstance call, so the instance is built once
     * without explicit locking.
     */
    private static class ConfigurationHolder {
        private static final Configuration CONFIGURATION_INSTANCE =
            new Configuration(Constants.DEFAULT_ENV, Constants.DEFAULT_COUNTRY_CODE);
    }
}
