/*
 * Pairs each configuration property key with a short description; getKey returns the dotted lookup
 * string and getMsg the description, and neither value can change after the constant is built.
 */
package com.huawei.toolkit.traceservice.constant;

public enum  ConfigKey {
    DEVECO_DEVICETOOL_THREADDELAYTIME("deveco.devicetool.threadDelayTime", "SocketCheckTask线程延迟加载时间"),
    DEVECO_DEVICETOOL_THREADCYCLETIME("deveco.devicetool.threadCycleTime", "SocketCheckTask线程执行周期"),
    DEVECO_DEVICETOOL_PROGRAMEXITDELAYTIME("deveco.devicetool.programExitDelayTime", "socket连接检测为零退出延迟时间"),
    DEVECO_DEVICETOOL_WRITEHEARTBEATTIME("deveco.devicetool.writeHeartbeatTime", "socket心跳保活发送数据间隔"),
    DEVECO_DEVICETOOL_SOCKETSERVERPORT("deveco.devicetool.socketServerPort", "socket server port"),
    /**
     * A separate key from DEVECO_DEVICETOOL_SOCKETSERVERPORT even though both carry the same
     * description.
     */
    DEVECO_DEVICETOOL_PORT("deveco.devicetool.port", "socket server port"),
    SPACE_DEFAULT_ENV("space.default.env", "trace-space 默认环境"),
    SPACE_APPID("space.appId", "trace-space 对接的appid"),
    SPACE_APPSECRET("space.appSecret", "trace-space 对接的appSecret"),
    /**
     * Differs from SPACE_APPSECRET only in its key string; the description is the same.
     */
    SPACE_INNER_APPSECRET("space.inner.appSecret", "trace-space 对接的appSecret"),
    DEVECO_DEVICETOOL_COUNTRY_CODE("deveco.devicetool.countryCode", "国家码"),
    DEVECO_DEVICETOOL_FILE_SAVE_ADDRESS("deveco.devicetool.fileSaveAddress", "缓存文件地址"),
    DEVECO_DEVICETOOL_SERVICE_FLAG("deveco.devicetool.serviceFlag", "服务标识");

    private String key;
    private String msg;
    ConfigKey(String key, String msg){
        this.key = key;
        this.msg = msg;
    }
    public String getKey() {
        return key;
    }
    public String getMsg(){
        return msg;
    }
}
