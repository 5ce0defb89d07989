/*
 * Holds one shared, mutable LocalFileInfo, built lazily by a nested holder class on the first
 * getInstance call; callers set and read its localFileUUidStr and target path through it.
 */
package com.huawei.toolkit.traceservice.bean;

/**
 * localFileInfo
 *
 */
public class LocalFileInfo {
    private static class LocalFileInfoHolder {
        private static final LocalFileInfo LOCAL_FILE_INFO =  new LocalFileInfo();
    }

    private String localFileUUidStr;

    /**
     * Starts as an empty string, so getLocalTargetPath returns "" rather than null until it is
     * set, while localFileUUidStr starts as null.
     */
    private String localTargetPath = "";

    public String getLocalFileUUidStr() {
        return localFileUUidStr;
    }

    public void setLocalFileUUidStr(String localFileUUidStr) {
        this.localFileUUidStr = localFileUUidStr;
    }

    public String getLocalTargetPath() {
        return localTargetPath;
    }

    public void setLocalTargetPath(String localTargetPath) {
        this.localTargetPath = localTargetPath;
    }

    public static LocalFileInfo getInstance() {
        return LocalFileInfoHolder.LOCAL_FILE_INFO;
    }
}
