/*
 * Process-wide holder for a local target path and a service flag, shared through one lazily
 * created instance. Both fields start as empty strings rather than null, so readers can call
 * string methods on them before any setter has run.
 */
package com.huawei.space.trace.model.singleton;

/**
 * 该类用于保存本地配置信息
 *
 */
public final class Entity {
    private String localTargetPath = "";

    private String serviceFlag = "";

    private Entity() {
    }

    public String getLocalTargetPath() {
        return localTargetPath;
    }

    public void setLocalTargetPath(String localTargetPath) {
        this.localTargetPath = localTargetPath;
    }

    public String getServiceFlag() {
        return serviceFlag;
    }

    public void setServiceFlag(String serviceFlag) {
        this.serviceFlag = serviceFlag;
    }

    private static class EntityHolder {
        static final Entity INSTANCE = new Entity();
    }

    public static Entity getInstance() {
        return EntityHolder.INSTANCE;
    }
}
