package com.huawei.space.trace.model;

/**
 * GRS查询结果：服务地址、国家码、获取时间与缓存时长（毫秒）
 */
public class GrsBean {
    private String url;

    private String countryCode;

    private long uploadTime;

    private long saveTime;

    private int responsCode;

    private int index;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
    }

    public void setResponsCode(int responsCode) {
        this.responsCode = responsCode;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
