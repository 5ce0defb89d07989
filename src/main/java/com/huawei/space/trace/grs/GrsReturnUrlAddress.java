/*
 * Returns the full upload URL from a GRS result kept in a static bean, and refreshes that bean
 * through GetUrlAddress when it is missing, expired or for another country.
 */
package com.huawei.space.trace.grs;

import com.huawei.space.trace.model.GrsBean;
import com.huawei.space.trace.model.singleton.Configuration;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class GrsReturnUrlAddress implements Callable<String> {

    /**
     * Shared by every instance; a refresh replaces the whole bean rather than updating its fields.
     */
    private static GrsBean publicGrsBean = new GrsBean();

    public static GrsBean getPublicGrsBean() {
        return publicGrsBean;
    }

    public static void setPublicGrsBean(GrsBean publicGrsBean) {
        GrsReturnUrlAddress.publicGrsBean = publicGrsBean;
    }

    @Override
    public String call() {
        GetUrlAddress getUrlAddress = new GetUrlAddress();
        long oneDay = 86400000;
        long firstTime = getPublicGrsBean().getUploadTime();
        // The lifetime is saveTime when it is nonzero, else one day, 86,400,000 ms.
        long cacheTime = (getPublicGrsBean().getSaveTime() == 0) ? oneDay : getPublicGrsBean().getSaveTime();
        long currentRunTime = System.currentTimeMillis() - firstTime;
        // Refreshes when nothing was fetched yet (firstTime 0), when the bean is older than its
        // lifetime, when its URL is empty, or when its country differs from the configured one.
        // For example, with saveTime 3,600,000 and a fetch made two hours ago, 7,200,000 exceeds
        // the lifetime and a refresh follows.
        if ((firstTime == 0) || (currentRunTime > cacheTime) || StringUtils.isEmpty(getPublicGrsBean().getUrl()) || !getPublicGrsBean().getCountryCode().equals(Configuration.getInstance().getCountryCode())) {
            setPublicGrsBean(getUrlAddress.createUploadUrl());
        }
        String uploadUrl = getPublicGrsBean().getUrl();
        if (null != uploadUrl) {
            // A fixed path is appended to the base URL; a null base URL is returned as null.
            uploadUrl = uploadUrl + "/common/hmshimaintqrt";
        }
        return uploadUrl;
    }
}
