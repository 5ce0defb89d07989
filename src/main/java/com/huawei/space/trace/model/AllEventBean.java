/*
 * Top-level payload holding one shared EventCommonBean and a list of EventBean records, which
 * fastjson writes under the keys events_common and events. Instances come only from Builder,
 * because the constructor is private.
 */
package com.huawei.space.trace.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * 数据类
 */
public class AllEventBean {

    @JSONField(name = "events_common")
    private EventCommonBean eventsCommon;

    private ArrayList<EventBean> events;

    public EventCommonBean getEventsCommon() {
        return eventsCommon;
    }

    public void setEventsCommon(EventCommonBean eventsCommon) {
        this.eventsCommon = eventsCommon;
    }

    public ArrayList<EventBean> getEvents() {
        return events;
    }

    public void setEvents(ArrayList<EventBean> events) {
        this.events = events;
    }

    /**
     * The list reference is taken as is, so later changes to the list passed to the builder show
     * up in this bean.
     */
    private AllEventBean(Builder builder) {
        eventsCommon = builder.eventsCommon;
        events = builder.events;
    }

    public static final class Builder {
        private EventCommonBean eventsCommon;
        private ArrayList<EventBean> events;

        public Builder eventsCommon(EventCommonBean eventsCommon) {
            this.eventsCommon = eventsCommon;
            return this;
        }

        public Builder events(ArrayList<EventBean> events) {
            this.events = events;
            return this;
        }

        public AllEventBean build() {
            return new AllEventBean(this);
        }
    }
}
