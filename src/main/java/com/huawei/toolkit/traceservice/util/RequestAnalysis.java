/*
 * Parses a JSON message into CommonRequest and, when its type matches UPLOADDATA_TRACE ignoring
 * case, forwards it to App.trace. The trace step parses the inner detail JSON and adds a platform
 * field, plus the USERNAME variable in the common-pro environment. It then wraps the result as a
 * detail entry and attaches the per-user uuid. That uuid is cached in LocalFileInfo and loaded
 * through AceFileUtil only while the cache is empty; messages with other types are dropped without
 * a log.
 */
package com.huawei.toolkit.traceservice.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.space.trace.App;
import com.huawei.space.trace.model.TraceDataBean;
import com.huawei.toolkit.traceservice.bean.CommonRequest;
import com.huawei.toolkit.traceservice.bean.LocalFileInfo;
import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.constant.UploadDataType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析收集到的数据
 */
public class RequestAnalysis {
    private static final Logger log = LoggerFactory.getLogger(RequestAnalysis.class);
    private static final RequestAnalysis INSTANCE = new RequestAnalysis();

    private RequestAnalysis() {
    }

    public static RequestAnalysis getInstance() {
        return INSTANCE;
    }

    /**
     * 解析收集到的数据
     *
     * @param dataStr dataStr
     */
    public void analysisData(String dataStr) {
        try {
            // Only JSONException is caught; other runtime exceptions from parsing or tracing reach
            // the caller.
            CommonRequest commonRequest = JSON.parseObject(dataStr, CommonRequest.class);
            String type = commonRequest.getType();
            if (StringUtils.isEmpty(type)) {
                log.error("The message received was incorrect or incomplete");
                return;
            }
            Map<String, Object> datas = commonRequest.getDatas();
            if (datas == null) {
                log.error("The data body is empty");
                return;
            }
            if (trace(type, datas)) {
                return;
            }
        } catch (JSONException e) {
            log.error("analysisData: dataStr is not json string");
            return;
        }
    }

    private boolean trace(String type, Map<String, Object> datas) {
        if (type.equalsIgnoreCase(UploadDataType.UPLOADDATA_TRACE.getType())) {
            // The generic map is written out and parsed again to bind it onto the TraceDataBean
            // fields.
            String traceJsonStr = JSON.toJSONString(datas);
            TraceDataBean request = JSON.parseObject(traceJsonStr, TraceDataBean.class);
            /**
             * 获取detail数据
             */
            String detail = request.getDetail();
            // The detail field holds its own JSON object as a string, parsed here into a map; a
            // platform key already in it is replaced below.
            Map<String, String> detailMap = JSON.parseObject(detail, Map.class);
            /**
             * 增加platform 平台参数
             */
            detailMap.put("platform", TraceConstant.PLATFORM);
            if(Configuration.getInstance().getDefaultEnv().equals("common-pro")) {
                String username = System.getenv("USERNAME");
                detailMap.put("uname", username);
            }
            detail = JSONObject.toJSONString(detailMap);
            HashMap<String, String> detailMaps = new HashMap<>();
            // The rebuilt detail is wrapped once more, so the bean's detail is the JSON text of a
            // one-key object whose value is itself JSON text.
            detailMaps.put("detail", detail);
            TraceDataBean traceDataBean = new TraceDataBean(request.getSid(), request.getVersion(), request.getAction(),
                JSONObject.toJSONString(detailMaps));
            /**
             * 获取UUID
             */
            LocalFileInfo localFileInfo = LocalFileInfo.getInstance();
            // The uuid is fetched from the file only while the cached value is empty, so later
            // messages reuse it.
            if (StringUtils.isEmpty(localFileInfo.getLocalFileUUidStr())) {
                String localFileUUid = AceFileUtil.getLocalFileUUid();
                if (StringUtils.isEmpty(localFileUUid)) {
                    log.error("set uuid error");
                    // Returning true ends analysisData without calling App.trace when no uuid
                    // could be obtained.
                    return true;
                }
                localFileInfo.setLocalFileUUidStr(localFileUUid);
            }
            traceDataBean.setUid(localFileInfo.getLocalFileUUidStr());
            App.trace(traceDataBean);
            log.info("invoke  App.trace interface is ok");
        }
        return false;
    }
}
