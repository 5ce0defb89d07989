/*
 * Holds the part of the upload shared by all events in an AllEventBean. It carries seven strings
 * written under their own field names, a nested EventCommonPropertiesBean under properties, and a
 * string under events_global_properties. Objects come only from Builder, whose one-line methods
 * each set a field and return the builder for chaining.
 */
package com.huawei.space.trace.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 数据类
 */
public class EventCommonBean {

    private String androidid;
    private String imei;
    private String uuid;
    private String udid;
    private String oaid;
    private String upid;
    private String sn;
    /**
     * Serialized as a nested JSON object that uses that class's own underscore-prefixed keys.
     */
    private EventCommonPropertiesBean properties;
    /**
     * Typed as String, so any structured content must already be encoded text; it is written as a
     * JSON string, not as a nested object.
     */
    @JSONField(name = "events_global_properties")
    private String eventsGlobalProperties;

    /**
     * Copies every builder field, including eventsGlobalProperties, though Builder offers no
     * method to set it.
     */
    private EventCommonBean(Builder builder) {
        androidid = builder.androidid;
        imei = builder.imei;
        uuid = builder.uuid;
        udid = builder.udid;
        oaid = builder.oaid;
        upid = builder.upid;
        sn = builder.sn;
        properties = builder.properties;
        eventsGlobalProperties = builder.eventsGlobalProperties;
    }

    public String getAndroidid() {
        return androidid;
    }

    public void setAndroidid(String androidid) {
        this.androidid = androidid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getUpid() {
        return upid;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public EventCommonPropertiesBean getProperties() {
        return properties;
    }

    public void setProperties(EventCommonPropertiesBean properties) {
        this.properties = properties;
    }

    public String getEventsGlobalProperties() {
        return eventsGlobalProperties;
    }

    /**
     * The only way to give eventsGlobalProperties a value, because Builder leaves it null; call it
     * after build().
     */
    public void setEventsGlobalProperties(String eventsGlobalProperties) {
        this.eventsGlobalProperties = eventsGlobalProperties;
    }

    public static final class Builder {
        private String androidid;
        private String imei;
        private String uuid;
        private String udid;
        private String oaid;
        private String upid;
        private String sn;
        private EventCommonPropertiesBean properties;
        /**
         * Kept so the constructor can copy it, but nothing in Builder assigns it, so it is always
         * null here.
         */
        private String eventsGlobalProperties;

        public Builder androidid(String androidid) {
            this.androidid = androidid;
            return this;
        }

        public Builder imei(String imei) {
            this.imei = imei;
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder udid(String udid) {
            this.udid = udid;
            return this;
        }

        public Builder oaid(String oaid) {
            this.oaid = oaid;
            return this;
        }

        public Builder upid(String upid) {
            this.upid = upid;
            return this;
        }

        public Builder sn(String sn) {
            this.sn = sn;
            return this;
        }

        public Builder properties(EventCommonPropertiesBean properties) {
            this.properties = properties;
            return this;
        }

        /**
         * Each call yields a new bean that shares the same properties object with any other bean
         * built from this builder.
         */
        public EventCommonBean build() {
            return new EventCommonBean(this);
        }
    }
}
