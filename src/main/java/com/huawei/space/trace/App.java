/*
 * Static entry point for the tracing SDK. trace only enqueues data on an unbounded queue, which a
 * WriteLocalTraceDataWorker thread started at class load consumes. The other methods either store
 * settings in shared singletons (trace file location, proxy, environment, app credentials, local
 * key) or resolve an upload address through GRS. That address is cached as one GrsBean per root
 * name, and getGrsReturnUrl is synchronized on the class, which is the only guard on the cache
 * map.
 */
package com.huawei.space.trace;

import com.huawei.space.trace.common.ErrorCode;
import com.huawei.space.trace.common.MyException;
import com.huawei.space.trace.grs.GetUrlAddress;
import com.huawei.space.trace.model.GrsBean;
import com.huawei.space.trace.model.TraceDataBean;
import com.huawei.space.trace.model.singleton.Configuration;
import com.huawei.space.trace.model.singleton.PublicProxy;
import com.huawei.space.trace.util.HttpUtil;
import com.huawei.space.trace.util.TraceFileUtils;
import com.huawei.space.trace.worker.WriteLocalTraceDataWorker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.core5.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 追踪SDK入口，追踪数据入队后由后台线程写入本地
 */
public class App {
    private static final Logger LOGGER = LoggerFactory.getLogger(App.class);
    /**
     * 毫秒与天的单位转换
     */
    private static final int ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Unbounded, so adding in trace never blocks or fails for lack of capacity; entries wait here
     * until the worker takes them.
     */
    private static final LinkedBlockingQueue<TraceDataBean> QUEUE = new LinkedBlockingQueue<>();
    /**
     * A plain HashMap, guarded by getGrsReturnUrl's class lock.
     */
    private static final Map<String, GrsBean> GRS_CACHE_MAP = new HashMap<>(16);

    static {
        // Started in the static initializer, so the first use of App in a class loader, even a
        // call to setConfig, starts the worker exactly once.
        WriteLocalTraceDataWorker worker = new WriteLocalTraceDataWorker(QUEUE);
        new Thread(worker).start();
    }

    private App() {}

    /**
     * 设置日志追踪文件的保存，以及日志记录的服务标志名称
     *
     * @param localTargetPath 本地保存路径
     * @param serviceFlag     服务标识符
     */
    public static void setTraceFileSaveAddress(String localTargetPath, String serviceFlag) {
        TraceFileUtils.setSmartTraceConfig(localTargetPath, serviceFlag);
    }

    /**
     * 追踪数据入口
     *
     * @param traceData 追踪数据的实体类
     */
    public static void trace(TraceDataBean traceData) {
        LOGGER.info("traceData added to queue");
        // LinkedBlockingQueue rejects a null element with NullPointerException; any other bean is
        // accepted at once.
        QUEUE.add(traceData);
    }

    /**
     * 获取grs返回的地址，结果按根节点名称缓存
     *
     * @param grsJsonRootName grs根节点名称
     * @param countryCode     国家信息
     * @param grsUrl          grs服务器地址列表
     * @return grs返回的地址
     */
    public static synchronized String getGrsReturnUrl(final String grsJsonRootName, final String countryCode, final String[] grsUrl) {
        // Validation runs before the cache is touched, so an invalid call neither reads nor
        // changes GRS_CACHE_MAP.
        if (StringUtils.isBlank(grsJsonRootName) || StringUtils.isBlank(countryCode)
                || grsUrl == null || grsUrl.length == 0) {
            throw new MyException(ErrorCode.GRS_REQUEST_PARAMETERS_INVALID);
        }
        GetUrlAddress getUrlAddress = new GetUrlAddress();
        getUrlAddress.setUrlArray(grsUrl);

        GrsBean grsBean;
        // A new lookup is made when there is no entry, when the entry is null, or when it is stale
        // or mismatched; each fresh result is stored as is and only checked on the next call.
        if (!GRS_CACHE_MAP.containsKey(grsJsonRootName)) {
            grsBean = getUrlAddress.createUploadUrl(grsJsonRootName, countryCode, grsUrl);
            GRS_CACHE_MAP.put(grsJsonRootName, grsBean);
        } else {
            grsBean = GRS_CACHE_MAP.get(grsJsonRootName);

            if (grsBean == null) {
                grsBean = getUrlAddress.createUploadUrl(grsJsonRootName, countryCode, grsUrl);
                GRS_CACHE_MAP.put(grsJsonRootName, grsBean);
            } else {
                long firstTime = grsBean.getUploadTime();
                // For example, uploadTime 1,000 with saveTime 0 uses the one-day default, so the
                // entry stays valid until currentTimeMillis passes 86,401,000.
                long cacheTime = grsBean.getSaveTime() == 0 ? ONE_DAY_MILLIS : grsBean.getSaveTime();
                long currentRunTime = System.currentTimeMillis() - firstTime;
                // An upload time of 0 counts as never fetched, so such an entry is refreshed
                // whatever its cache time.
                boolean expired = firstTime == 0L || currentRunTime > cacheTime;
                if (expired
                        || StringUtils.isBlank(grsBean.getUrl())
                        || !grsBean.getCountryCode().equals(countryCode)) {
                    grsBean = getUrlAddress.createUploadUrl(grsJsonRootName, countryCode, grsUrl);
                    GRS_CACHE_MAP.put(grsJsonRootName, grsBean);
                }
            }
        }
        return grsBean.getUrl();
    }

    /**
     * 设置公共代理
     *
     * @param httpHost                    代理地址
     * @param usernamePasswordCredentials 代理账号
     */
    public static void setPublicProxy(HttpHost httpHost, UsernamePasswordCredentials usernamePasswordCredentials) {
        PublicProxy publicProxy = PublicProxy.getInstance();
        publicProxy.setPublicProxy(httpHost, usernamePasswordCredentials);

        // Runs after the proxy singleton is updated, so whatever changeCredentials reads from it
        // sees the new host and credentials.
        HttpUtil.changeCredentials();
    }

    /**
     * 设置配置信息
     *
     * @param env        环境
     * @param countryCode    国家信息
     * @param appId appid
     * @param appSecret secret
     */
    public static void setConfig(String env, String countryCode, String appId, String appSecret) {
        Configuration configuration = Configuration.getInstance();
        configuration.setEnv(env);
        configuration.setCountryCode(countryCode);
        configuration.setAppId(appId);
        configuration.setAppSecret(appSecret);
    }

    /**
     * 设置本地密钥
     *
     * @param localKey        本地密钥
     * @param jksPwd        jks密码
     */
    public static void setLocalKey(String localKey, String jksPwd) {
        Configuration configuration = Configuration.getInstance();
        configuration.setLocalKey(localKey);
        configuration.setJksPwd(jksPwd);
    }
}
