/*
 * Performs one GET against a GRS endpoint and turns the reply into a GrsBean; GetUrlAddress runs
 * it on its thread pool. It records the HTTP status and, for status 200, a cache lifetime taken
 * from the Cache-Control max-age. A JSON body with isSuccess "1" supplies the ROOT URL of the
 * named service, the country code and the current time. IO and parse failures are logged rather
 * than thrown, and the bean is tagged with the endpoint index, except when no HTTP client could be
 * obtained.
 */
package com.huawei.space.trace.grs;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.space.trace.model.GrsBean;
import com.huawei.space.trace.model.singleton.PublicProxy;
import com.huawei.space.trace.util.HttpUtil;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrsRequestCallabel implements Callable<GrsBean> {
    private static final Logger LOG = LoggerFactory.getLogger(GrsRequestCallabel.class);
    private final String httpGetRequestUrl;
    /**
     * The position of this endpoint in the caller's URL array, copied into the returned bean.
     */
    private final int index;
    private final String grsJsonRootName;
    private final String countryCode;

    public GrsRequestCallabel(String httpGetRequestUrl, int index, String grsJsonRootName, String countryCode) {
        this.httpGetRequestUrl = httpGetRequestUrl;
        this.index = index;
        this.grsJsonRootName = grsJsonRootName;
        this.countryCode = countryCode;
    }

    @Override
    public GrsBean call() {
        GrsBean grsBean = new GrsBean();
        // The client is obtained for this request URL. If none is returned, an empty bean without
        // an index goes back.
        CloseableHttpClient httpClient = HttpUtil.getHttpClient(httpGetRequestUrl);
        if (null == httpClient) {
            LOG.warn("get httpclient failed!");
            return grsBean;
        }
        HttpGet get = new HttpGet(httpGetRequestUrl);
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            int responseCode = response.getCode();
            grsBean.setResponsCode(responseCode);
            if (responseCode == 200) {
                // The cache lifetime is recorded only for a 200 reply; for other statuses saveTime
                // is left unset.
                grsBean.setSaveTime(getGrsTime(response));
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String allSplitString = EntityUtils.toString(entity);
                JSONObject jsonObject = JSONObject.parseObject(allSplitString);
                // A null parse result is treated the same as a missing isSuccess.
                String isSuccess = jsonObject == null ? null : jsonObject.getString("isSuccess");
                // Only a body with isSuccess "1" sets the URL, country and fetch time; other
                // bodies, empty or not JSON, leave the bean without a URL.
                if ("1".equals(isSuccess)) {
                    // uploadTime marks when this URL was fetched, and GrsReturnUrlAddress measures
                    // cache age from it.
                    long firstTime = System.currentTimeMillis();
                    grsBean.setUploadTime(firstTime);
                    // The service entry is looked up by the name passed as grsJsonRootName, and its
                    // ROOT value becomes the upload base URL.
                    String rootUrl =
                        jsonObject.getJSONObject("services").getJSONObject(grsJsonRootName).getString("ROOT");
                    grsBean.setUrl(rootUrl);
                    grsBean.setCountryCode(countryCode);
                }
                EntityUtils.consume(entity);
            }
        } catch (IOException e) {
            LOG.info("get grs bean failed : {}", e.getMessage());
            // Only IO failures log the proxy state; parse failures do not.
            printProxyInfo();
        } catch (ParseException | JSONException e) {
            LOG.info("parse http entity failed : {}", e.getMessage());
        }
        // The index is set on both success and failure, so the caller can tell which endpoint
        // produced the bean.
        grsBean.setIndex(index);
        return grsBean;
    }

    /**
     * Reads max-age from Cache-Control in milliseconds: "max-age=3600" gives 3600000, wherever the
     * directive stands among the others. Only the first header with a max-age counts.
     */
    private long getGrsTime(CloseableHttpResponse response) {
        Header[] headerArray = response.getHeaders();
        for (Header header : headerArray) {
            if (header.getName().equalsIgnoreCase("Cache-Control")) {
                // A header containing no-store is skipped whole, so "no-store, max-age=60" gives 0
                // unless a later Cache-Control header has a usable max-age.
                if (!header.getValue().contains("no-store")) {
                    String maxAgeString = header.getValue();
                    for (String directive : maxAgeString.split(",")) {
                        // A directive without max-age= gives an empty string, and toLong then
                        // returns -1, so the directive is skipped; "max-age=abc" is skipped the
                        // same way.
                        String trueMaxAge = StringUtils.substringAfter(directive.trim(), "max-age=");
                        long maxAge = NumberUtils.toLong(trueMaxAge, -1L);
                        if (maxAge >= 0) {
                            return maxAge * 1000;
                        }
                    }
                }
            }
        }
        // 0 means no usable max-age was found; GrsReturnUrlAddress reads 0 as a one-day lifetime.
        return 0;
    }

    private void printProxyInfo() {
        if (null != PublicProxy.getInstance().getUsernamePasswordCredentials()) {
            LOG.info("public proxy user is exist!");
        }
        if (null != PublicProxy.getInstance().getHttpHost()) {
            LOG.info("public proxy is exist!");
        }
        // Warns when either the credentials or the proxy host is missing, even if the other one is
        // present.
        if (null == PublicProxy.getInstance().getUsernamePasswordCredentials() || null == PublicProxy.getInstance().getHttpHost()) {
            LOG.warn("proxy is not exist!");
        }
        LOG.warn("GRS request failed!");
    }
}
