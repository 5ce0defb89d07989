/*
 * Holds one record for the events list of AllEventBean: five string fields plus a free-form
 * properties map. Three multi-word fields are given the fastjson keys eventtime,
 * event_session_name and first_session_event. Objects are made through Builder, whose buildX
 * methods each set one field and return the builder so calls can be chained before build().
 */
package com.huawei.space.trace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

/**
 * 数据类
 */
public class EventBean {

    private String type;
    /**
     * The key eventtime has no underscore, unlike the other two renamed keys.
     */
    @JSONField(name = "eventtime")
    private String eventTime;
    private String event;
    @JSONField(name = "event_session_name")
    private String eventSessionName;
    @JSONField(name = "first_session_event")
    private String firstSessionEvent;
    /**
     * Written as a nested JSON object whose keys and values come straight from the map, with no
     * fixed schema.
     */
    private Map<String, Object> properties;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEventSessionName() {
        return eventSessionName;
    }

    public void setEventSessionName(String eventSessionName) {
        this.eventSessionName = eventSessionName;
    }

    public String getFirstSessionEvent() {
        return firstSessionEvent;
    }

    public void setFirstSessionEvent(String firstSessionEvent) {
        this.firstSessionEvent = firstSessionEvent;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * Copies field by field and takes the properties map by reference, so one map passed to
     * several builds is shared by every resulting event.
     */
    private EventBean(Builder builder) {
        type = builder.type;
        eventTime = builder.eventTime;
        event = builder.event;
        eventSessionName = builder.eventSessionName;
        firstSessionEvent = builder.firstSessionEvent;
        properties = builder.properties;
    }

    /**
     * A builder can be reused: each build() makes a new EventBean from its current values, and
     * fields never set stay null.
     */
    public static final class Builder {
        private String type;
        private String eventTime;
        private String event;
        private String eventSessionName;
        private String firstSessionEvent;
        private Map<String, Object> properties;

        public Builder buildType(String val) {
            type = val;
            return this;
        }

        public Builder buildEventTime(String val) {
            eventTime = val;
            return this;
        }

        public Builder buildEvent(String val) {
            event = val;
            return this;
        }

        public Builder buildEventSessionName(String val) {
            eventSessionName = val;
            return this;
        }

        public Builder buildFirstSessionEvent(String val) {
            firstSessionEvent = val;
            return this;
        }

        public Builder buildProperties(Map<String, Object> val) {
            properties = val;
            return this;
        }

        public EventBean build() {
            return new EventBean(this);
        }
    }
}
