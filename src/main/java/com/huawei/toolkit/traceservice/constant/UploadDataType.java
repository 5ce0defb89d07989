/*
 * Names the kinds of uploaded data; its only kind, UPLOADDATA_TRACE, carries the type string
 * "trace".
 */
package com.huawei.toolkit.traceservice.constant;

public enum UploadDataType{
    /**
     * 数据类型
     */
    UPLOADDATA_TRACE("trace");

    private String type;

    private UploadDataType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
