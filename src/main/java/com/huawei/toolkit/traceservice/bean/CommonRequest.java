package com.huawei.toolkit.traceservice.bean;

import java.util.Map;

/**
 * 客户端消息：类型与数据体
 */
public class CommonRequest {
    private String type;

    private Map<String, Object> datas;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getDatas() {
        return datas;
    }

    public void setDatas(Map<String, Object> datas) {
        this.datas = datas;
    }
}
