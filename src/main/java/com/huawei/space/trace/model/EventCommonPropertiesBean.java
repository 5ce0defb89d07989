/*
 * Carries eleven string values that EventCommonBean nests under its properties key. Each field is
 * read and written by fastjson under the underscore-prefixed key in its @JSONField, for example
 * packageName as _package_name and appVer as _app_ver. Builder has one chaining method per field,
 * and its build() copies all eleven into a new instance through the private constructor. The
 * setters let a field be changed after build.
 */
package com.huawei.space.trace.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 数据类
 */
public class EventCommonPropertiesBean {

    /**
     * The underscore prefix is part of the key itself, so editing a name here changes the key in
     * the produced JSON while the Java name stays the same.
     */
    @JSONField(name = "_rom_ver")
    private String romVer;
    @JSONField(name = "_emui_ver")
    private String emuiVer;
    @JSONField(name = "_model")
    private String model;
    /**
     * Like every field here, held as a String, so values are written as JSON strings rather than
     * numbers.
     */
    @JSONField(name = "_mcc")
    private String mcc;
    @JSONField(name = "_mnc")
    private String mnc;
    @JSONField(name = "_package_name")
    private String packageName;
    @JSONField(name = "_app_ver")
    private String appVer;
    @JSONField(name = "_lib_ver")
    private String libVer;
    @JSONField(name = "_channel")
    private String channel;
    @JSONField(name = "_lib_name")
    private String libName;
    /**
     * Also a String rather than a boolean, so it is written quoted; for example "1" stays the
     * string "1" in the output.
     */
    @JSONField(name = "_oaid_tracking_flag")
    private String oaidTrackingFlag;

    /**
     * fastjson links this getter to the annotated field, so the output key is _rom_ver, not
     * romVer.
     */
    public String getRomVer() {
        return romVer;
    }

    public void setRomVer(String romVer) {
        this.romVer = romVer;
    }

    public String getEmuiVer() {
        return emuiVer;
    }

    public void setEmuiVer(String emuiVer) {
        this.emuiVer = emuiVer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getLibVer() {
        return libVer;
    }

    public void setLibVer(String libVer) {
        this.libVer = libVer;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getLibName() {
        return libName;
    }

    public void setLibName(String libName) {
        this.libName = libName;
    }

    public String getOaidTrackingFlag() {
        return oaidTrackingFlag;
    }

    public void setOaidTrackingFlag(String oaidTrackingFlag) {
        this.oaidTrackingFlag = oaidTrackingFlag;
    }

    /**
     * Copies all eleven fields from the builder; strings are immutable, so later builder calls do
     * not affect this instance.
     */
    private EventCommonPropertiesBean(Builder builder) {
        romVer = builder.romVer;
        emuiVer = builder.emuiVer;
        model = builder.model;
        mcc = builder.mcc;
        mnc = builder.mnc;
        packageName = builder.packageName;
        appVer = builder.appVer;
        libVer = builder.libVer;
        channel = builder.channel;
        libName = builder.libName;
        oaidTrackingFlag = builder.oaidTrackingFlag;
    }

    /**
     * Builder methods are named after the fields with no prefix, unlike EventBean's buildX
     * methods; fields never set stay null.
     */
    public static final class Builder {
        private String romVer;
        private String emuiVer;
        private String model;
        private String mcc;
        private String mnc;
        private String packageName;
        private String appVer;
        private String libVer;
        private String channel;
        private String libName;
        private String oaidTrackingFlag;

        public Builder romVer(String romVer) {
            this.romVer = romVer;
            return this;
        }

        public Builder emuiVer(String emuiVer) {
            this.emuiVer = emuiVer;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder mcc(String mcc) {
            this.mcc = mcc;
            return this;
        }

        public Builder mnc(String mnc) {
            this.mnc = mnc;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder appVer(String appVer) {
            this.appVer = appVer;
            return this;
        }

        public Builder libVer(String libVer) {
            this.libVer = libVer;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder libName(String libName) {
            this.libName = libName;
            return this;
        }

        /**
         * The last chaining method; build() below needs none of them to have been called, because
         * it checks no field.
         */
        public Builder oaidTrackingFlag(String oaidTrackingFlag) {
            this.oaidTrackingFlag = oaidTrackingFlag;
            return this;
        }

        /**
         * Can be called many times, and each call returns a separate instance holding the
         * builder's current values.
         */
        public EventCommonPropertiesBean build() {
            return new EventCommonPropertiesBean(this);
        }
    }

}
