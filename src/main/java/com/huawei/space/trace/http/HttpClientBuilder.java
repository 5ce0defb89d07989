/*
 * Builds an Apache HttpClient 5 classic client that pools connections, using plain sockets for
 * http and the caller's SSLContext for https, with 10-second connect and response timeouts.
 * Callers chain the setters on a fresh instance, then call build(). build() takes one of three
 * paths: no proxy, a proxy without authentication, or a proxy with credentials scoped to it. In
 * the last two paths the proxy host and credentials come from the PublicProxy singleton, and every
 * path ends in buildHttpClientWithProxy.
 */
package com.huawei.space.trace.http;

import com.huawei.space.trace.model.singleton.PublicProxy;

import java.net.ProxySelector;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.Registry;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * Httpclient 请求构造器
 */
public class HttpClientBuilder {

    /**
     * Passed unchanged to the https socket factory in build(), so it decides the trust and key
     * material for every https connection.
     */
    private SSLContext sslcontext;
    /**
     * Only checked for null in build(): a non-null value turns the proxy on, but the host actually
     * used is read from PublicProxy.
     */
    private HttpHost proxy;
    /**
     * Likewise only a switch: when it is non-null and a proxy is on, the credentials registered
     * come from PublicProxy, not from this field.
     */
    private UsernamePasswordCredentials usernamePasswordCredentials;

    /**
     * Returns a new builder on each call, so settings never carry over between clients.
     */
    public static HttpClientBuilder getInstance() {
        return new HttpClientBuilder();
    }

    public HttpClientBuilder sslContext(SSLContext sslContext) {
        this.sslcontext = sslContext;
        return this;
    }

    public HttpClientBuilder httpHost(HttpHost proxy) {
        this.proxy = proxy;
        return this;
    }

    public HttpClientBuilder buildCredentials(UsernamePasswordCredentials usernamePasswordCredentials) {
        this.usernamePasswordCredentials = usernamePasswordCredentials;
        return this;
    }

    /**
     * Each call creates its own connection manager and pool, so clients built from one builder
     * share no connections.
     */
    public CloseableHttpClient build() {
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.INSTANCE)
            .register("https", new SSLConnectionSocketFactory(sslcontext))
            .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
            socketFactoryRegistry);

        // 最大连接池
        connectionManager.setMaxTotal(20);

        // 单个路由最大连接数
        connectionManager.setDefaultMaxPerRoute(100);
        BasicCredentialsProvider credentialsProvider = null;

        // Without a proxy the credentials field is ignored, and both the proxy and the credentials
        // provider stay null.
        if (proxy == null) {
            return buildHttpClientWithProxy(connectionManager, null, null);
        }
        HttpHost httpHost = PublicProxy.getInstance().getHttpHost();
        if (usernamePasswordCredentials == null) {
            return buildHttpClientWithProxy(connectionManager, httpHost, null);
        }
        UsernamePasswordCredentials proxyCredentials = PublicProxy.getInstance()
            .getUsernamePasswordCredentials();
        credentialsProvider = new BasicCredentialsProvider();

        // The AuthScope built from the proxy host limits these credentials to challenges from that
        // host and port.
        credentialsProvider.setCredentials(new AuthScope(httpHost), proxyCredentials);

        return buildHttpClientWithProxy(connectionManager, httpHost, credentialsProvider);
    }

    private CloseableHttpClient buildHttpClientWithProxy(PoolingHttpClientConnectionManager connectionManager,
        HttpHost proxy, BasicCredentialsProvider credentialsProvider) {
        // A null proxy leaves the request config without one, so the route planner set below falls
        // back to the JVM's default ProxySelector for each request.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
            .setProxy(proxy)
            .setConnectTimeout(Timeout.ofSeconds(10L))
            .setResponseTimeout(Timeout.ofSeconds(10L))
            .build();
        return HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(defaultRequestConfig)
            .setDefaultCredentialsProvider(credentialsProvider)
            .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
            .build();
    }

}
