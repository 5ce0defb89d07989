/*
 * Turns one TraceDataBean into an EventBean. The detail JSON string becomes the property map, and
 * the uid, version, ip and mac fields are added to it. sid, action and timestamp fill the event's
 * type, event and time, and both session fields are set to empty strings. Null input gives
 * Optional.empty(); otherwise a value is always present.
 */
package com.huawei.space.trace.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.space.trace.model.EventBean;
import com.huawei.space.trace.model.TraceDataBean;

import java.util.Map;
import java.util.Optional;

/**
 * 稽核数据拼装
 *
 */
public final class TraceData2Events {
    private TraceData2Events() {
    }

    /**
     * 稽核数据封装
     *
     * @param traceData 稽核数据
     * @return 封装后数据类型
     */
    public static Optional<EventBean> convert(TraceDataBean traceData) {
        if (null == traceData) {
            return Optional.empty();
        }

        String properties = traceData.getDetail();
        // A null or empty detail gives an empty property map.
        JSONObject eventPropertiesJsonObject =
            Optional.ofNullable(JSONObject.parseObject(properties)).orElseGet(JSONObject::new);
        // Round-trips through JSON text to get a plain Map<String, Object> of the parsed detail.
        Map<String, Object> eventProperties =
            JSONObject.parseObject(eventPropertiesJsonObject.toJSONString(), new TypeReference<Map<String, Object>>() {
            });

        if (eventProperties != null) {
            // These four keys overwrite any entries of the same name that came from detail.
            eventProperties.put("uid", traceData.getUid());
            eventProperties.put("version", traceData.getVersion());
            eventProperties.put("ip", traceData.getIp());
            eventProperties.put("mac", traceData.getMac());
        }

        return Optional.of(new EventBean.Builder().buildType(traceData.getSid()).buildEvent(traceData.getAction())
            .buildEventTime(traceData.getTimestamp()).buildProperties(eventProperties).buildFirstSessionEvent("")
            .buildEventSessionName("").build());
    }
}
