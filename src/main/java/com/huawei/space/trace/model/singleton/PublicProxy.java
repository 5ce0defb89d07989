/*
 * Shared store for the outbound proxy host and its login, which HttpUtil.changeCredentials reads
 * when it rebuilds the HTTP client. A client that is already built keeps the old proxy until
 * changeCredentials runs again, so set the values first and then call it.
 */
package com.huawei.space.trace.model.singleton;

import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.core5.http.HttpHost;

public class PublicProxy {
    private HttpHost httpHost;

    private UsernamePasswordCredentials usernamePasswordCredentials;

    private PublicProxy() {
    }

    public HttpHost getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(HttpHost httpHost) {
        this.httpHost = httpHost;
    }

    public UsernamePasswordCredentials getUsernamePasswordCredentials() {
        return usernamePasswordCredentials;
    }

    public void setUsernamePasswordCredentials(UsernamePasswordCredentials usernamePasswordCredentials) {
        this.usernamePasswordCredentials = usernamePasswordCredentials;
    }

    /**
     * Updates host and credentials together under the instance lock; the single setters above take
     * no lock.
     */
    public synchronized void setPublicProxy(HttpHost httpHost, UsernamePasswordCredentials usernamePasswordCredentials) {
        this.httpHost = httpHost;
        this.usernamePasswordCredentials = usernamePasswordCredentials;
    }

    public synchronized static PublicProxy getInstance() {
        return PublicProxyHolder.PUBLIC_PROXY_INSTANCE;
    }

    private static class PublicProxyHolder {
        private static final PublicProxy PUBLIC_PROXY_INSTANCE = new PublicProxy();
    }
}
