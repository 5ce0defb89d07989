/*
 * Lists the failure causes the service reports, each pairing a numeric code with a message.
 */
package com.huawei.toolkit.traceservice.exception;

/**
 * Each failure has its own code, which is also the exit code.
 */
public enum ErrorCode {
    /**
     * Code 0 marks the normal shutdown once no client sockets remain, so not every entry is an
     * error.
     */
    TASK_CKECK_SOCKET(0, "定时任务检测socket连接小于等于0退出,属于正常退出"),
    LOAD_PROP_ERROR(1, "读取配置文件deveco-devicetool.properties,异常移除"),
    LOAD_PROP_IO_CLOSE(2, "读取配置文件deveco-devicetool.properties流关闭异常"),
    SPACE_PARAM_READ_ERROR(3, "space env param value error" ),
    PORT_ALREADY_USE(4, "Address already in use: JVM_Bind"),
    CLASSLOADER_NULL(5, "cannot get classLoader"),
    PROXY_ERROR(6, "Proxy exception"),
    SALT_ERROR(7, "The Salt value is empty or an exception occurs when the file is read"),
    WORK_ERROR(8, "Failed to parse the work key"),
    /**
     * Codes are not in declaration order here (11, 10, 9), so ordinal() and getCode() differ; use
     * getCode.
     */
    ANALYSIS_PROXY_NULL(11, "The resolution proxy is empty"),
    SPACE_APPSECRET_NULL(10, "space appSecret param is empty"),
    URL_LENGTH_EEEOR(9, "The URL length is abnormal");

    private int code;
    private String msg;
    ErrorCode(int code, String msg){
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
