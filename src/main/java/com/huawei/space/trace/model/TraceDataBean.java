package com.huawei.space.trace.model;

/**
 * 一条追踪数据，fastjson 由消息的 datas 构建
 */
public class TraceDataBean {
    private String sid;

    private String uid;

    private String version;

    private String action;

    private String detail;

    private String ip;

    private String mac;

    private String timestamp;

    public TraceDataBean() {
    }

    /**
     * The current time in milliseconds becomes the timestamp, which is sent as the eventtime.
     */
    public TraceDataBean(String sid, String version, String action, String detail) {
        this.sid = sid;
        this.version = version;
        this.action = action;
        this.detail = detail;
        this.timestamp = String.valueOf(System.currentTimeMillis());
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
