package com.huawei.toolkit.traceservice.bean;

/**
 * 代理信息；文本字段初始为空串而非 null
 */
public class ProxyInfo {
    private String hostName = "";

    private int port;

    private String userName = "";

    private String password = "";

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
