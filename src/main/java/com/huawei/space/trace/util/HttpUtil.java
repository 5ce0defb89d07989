/*
 * Sends audit data by HTTP POST and manages the client and TLS setup that this needs.
 * getSslcontext lazily builds one SSLContext from a truststore on the classpath. getHttpClient
 * returns the shared client once changeCredentials has built it with the PublicProxy host and
 * credentials; until then it builds a new client on each call. postBodyToCloudDragon ties these
 * together. Every method is static synchronized, so uploads run one at a time and cannot
 * interleave with a client rebuild.
 */
package com.huawei.space.trace.util;

import com.huawei.space.trace.common.CommonProperties;
import com.huawei.space.trace.common.Constants;
import com.huawei.space.trace.common.ErrorCode;
import com.huawei.space.trace.common.MyException;
import com.huawei.space.trace.http.HttpClientBuilder;
import com.huawei.space.trace.model.singleton.Configuration;
import com.huawei.space.trace.model.singleton.PublicProxy;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger LOG = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Null until a load succeeds. After a failure it stays null, and the next call tries again.
     */
    private static SSLContext sslContext;

    /**
     * Stays null until changeCredentials runs; after that, the same client is returned for every
     * URL.
     */
    private static CloseableHttpClient httpclient;

    private HttpUtil() {
    }

    /**
     * Reads PublicProxy once. Call this again after the proxy changes, because the built client
     * keeps the host and credentials it was given.
     */
    public synchronized static void changeCredentials() {
        httpclient =
            HttpClientBuilder.getInstance().httpHost(PublicProxy.getInstance().getHttpHost())
                .buildCredentials(PublicProxy.getInstance().getUsernamePasswordCredentials())
                .sslContext(getSslcontext()).build();
    }

    /**
     * 获取复用的HTTP客户端
     *
     * @param url 请求URL
     * @return CloseableHttpClient {@link CloseableHttpClient}
     */
    public static synchronized CloseableHttpClient getHttpClient(String url) {
        // A blank url throws MyException with INVALID_URL_ERROR, and postBodyToCloudDragon does
        // not catch it.
        if (StringUtils.isBlank(url)) {
            LOG.error("url is invalid");
            throw new MyException(ErrorCode.INVALID_URL_ERROR);
        }

        if (null != httpclient) {
            return httpclient;
        }

        if (url.startsWith("http://")) {
            return HttpClientBuilder.getInstance().build();
        }

        return HttpClientBuilder.getInstance().sslContext(getSslcontext()).build();
    }

    /**
     * 获取ssl信息
     *
     * @return SSL上下文{@link SSLContext}
     */
    public static synchronized SSLContext getSslcontext() {
        if (null != sslContext) {
            return sslContext;
        }

        // With the default env this is jks/space-pro/ followed by CommonProperties.JKS_FILENAME.
        String filePath = Constants.JKS_DIR + Configuration.getInstance().getEnv() + Constants.SEPARATOR
            + CommonProperties.JKS_FILENAME;

        ClassLoader classLoader = CommonProperties.class.getClassLoader();
        if (null == classLoader) {
            LOG.error("get ssl context failed");
            throw new MyException(ErrorCode.SSL_CONTEXT_ERROR);
        }

        try (InputStream in = classLoader.getResourceAsStream(filePath)) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // jksPwd must be set before this runs. KeyStore.load also uses the password to check
            // the store's integrity.
            trustStore.load(in, Configuration.getInstance().getJksPwd().toCharArray());
            // 仅信任信任库中的证书
            sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
        } catch (KeyStoreException | CertificateException e) {
            LOG.error("load trust key failed : {}", e.getMessage());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            LOG.error("build ssl context exception : {}", e.getMessage());
        } catch (IOException e) {
            LOG.error("WiseEyeHttpUtil: getSslContext Failed");
        }
        return sslContext;
    }

    /**
     * 稽核数据上传
     *
     * @param url 稽核地址
     * @param body 报文体
     * @return true-上传成功; false-上传失败
     */
    public synchronized static boolean postBodyToCloudDragon(String url, byte[] body) {
        boolean isPostSuccess = true;
        HttpPost httpPost = new HttpPost(url);
        try {
            if (body != null && body.length > 0) {
                httpPost.setEntity(new ByteArrayEntity(body, ContentType.DEFAULT_TEXT));
            }
            httpPost.setHeader("Content-Type", "application/json;charset=ISO_8859_1");
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("App-Ver", "1");
            httpPost.setHeader("App-Id", Configuration.getInstance().getAppId());
            httpPost.setHeader("Sdk-Name", "ZDEVECO");
            httpPost.setHeader("Sdk-Ver", "1.001");
            httpPost.setHeader("Device-Type", "AMZ-AL00");
            // Each upload gets a fresh 96-character random id.
            httpPost.setHeader("Request-Id", CommonUtils.getRequestId());

            CloseableHttpClient client = HttpUtil.getHttpClient(url);
            if (client == null) {
                LOG.error("get client failed");
                return false;
            }
            CloseableHttpResponse response = client.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                // Reading the body to the end lets the connection be reused.
                EntityUtils.consume(resEntity);
            }
            // Success means a status code of 200 or lower. Any IOException, including a connection
            // failure, also returns false.
            if (response.getCode() > 200) {
                isPostSuccess = false;
            }
        } catch (IOException e) {
            isPostSuccess = false;
            LOG.error("upload data failed: {} ", e.getMessage());
        }
        return isPostSuccess;
    }
}
