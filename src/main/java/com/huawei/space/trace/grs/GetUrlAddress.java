/*
 * Resolves an upload base URL by querying a list of GRS endpoints one after another, running each
 * request as a GrsRequestCallabel on a thread pool created per call. Each request gets a
 * two-second wait. The loop stops at the first bean that carries a URL, or on cancellation or
 * interruption, and moves on to the next endpoint after a timeout or a failed task. If no URL
 * arrived in time, checkResponse waits again on the submitted futures, up to 40 seconds each, and
 * takes the first one with a non-empty URL.
 */
package com.huawei.space.trace.grs;

import com.huawei.space.trace.common.CommonProperties;
import com.huawei.space.trace.model.GrsBean;
import com.huawei.space.trace.model.singleton.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUrlAddress {
    private static final Logger LOG = LoggerFactory.getLogger(GetUrlAddress.class);
    private static final String TAG = GetUrlAddress.class.getSimpleName();
    /**
     * Per-future wait, in seconds, for the second pass in execGrsUrl; it is far longer than the
     * two-second first wait.
     */
    private static final long SECONDS_TIME = 40;
    private static final String DEFAULT_TRACESERVICE_JSONNAME = "com.huawei.devecostudio.tracelog";
    /**
     * Holds every future submitted through this instance and is not cleared between calls, so
     * checkResponse on a later call also looks at futures from earlier calls.
     */
    private final ArrayList<Future<GrsBean>> futures = new ArrayList<>();
    private String[] urlArray;

    public String[] getUrlArray() {
        // The comma-separated GRS_URL is split only when no list is held yet; for example "A,B"
        // gives two endpoints, queried in that order.
        if (null == urlArray || urlArray.length == 0) {
            String urlString = CommonProperties.GRS_URL;
            urlArray = urlString.split(",");
        }
        return Arrays.copyOf(urlArray, urlArray.length);
    }

    public void setUrlArray(String[] urlArray) {
        this.urlArray = Arrays.copyOf(urlArray, urlArray.length);
    }

    /**
     * getUrl
     *
     * @return GrsBean
     */
    public GrsBean createUploadUrl() {
        return createUploadUrl(DEFAULT_TRACESERVICE_JSONNAME, Configuration.getInstance().getCountryCode(), getUrlArray());
    }

    /**
     * createUploadUrl
     *
     * @param tracelogJsonName trace log json name
     * @param countryCode      country code
     * @param grsUrl           grs url
     * @return GrsBean
     */
    public synchronized GrsBean createUploadUrl(String tracelogJsonName, String countryCode, String[] grsUrl) {
        GrsBean grsBean = new GrsBean();
        int corePoolSize = 1; //init size
        int maximumPoolSize = 10;
        // A SynchronousQueue holds no tasks, so each submit either hands the task to an idle
        // thread or starts a new one, up to ten. A request still running after its two-second wait
        // keeps its thread while the next request starts.
        ExecutorService taskExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
        for (int i = 0; i < grsUrl.length; i++) {
            boolean isBreakNeeded = false;
            // The country code is added as a query parameter: endpoint E with CN becomes
            // E?issue_country=CN.
            String url = grsUrl[i] + "?issue_country=" + countryCode;
            LOG.info("createUploadUrl,url:{}, grsJsonRootName:{}, countryCode:{}", url, tracelogJsonName, countryCode);
            try {
                Future<GrsBean> future = taskExecutor.submit(new GrsRequestCallabel(url, i, tracelogJsonName, countryCode));
                futures.add(future);
                long blockTime = 2L;
                // A timed-out future stays in futures, so the second pass can still collect its
                // late answer.
                grsBean = future.get(blockTime, TimeUnit.SECONDS);
                // A bean without a URL, such as a non-200 reply or an isSuccess other than 1, does
                // not end the loop; the next endpoint is tried.
                if (grsBean != null && grsBean.getUrl() != null) {
                    isBreakNeeded = true;
                }
            } catch (CancellationException e) {
                LOG.warn("{} the computation was cancelled,{}", TAG, e.getMessage());
                isBreakNeeded = true;
            } catch (ExecutionException e) {
                LOG.warn("{} the computation threw an ExecutionException,{}", TAG, e.getMessage());
            } catch (InterruptedException e) {
                LOG.warn("{} the current thread was interrupted while waiting,{}", TAG, e.getMessage());
                // Restores the interrupt flag before the loop is ended.
                Thread.currentThread().interrupt();
                isBreakNeeded = true;
            } catch (TimeoutException e) {
                LOG.warn("{} the wait timed out", TAG);
            }
            if (isBreakNeeded) {
                LOG.info("{} isBreakNeeded is true so need break current circulation", TAG);
                break;
            }
        }
        // An empty-string URL also counts as no result and triggers the longer second pass.
        if (null == grsBean || null == grsBean.getUrl() || grsBean.getUrl().equals("")) {
            grsBean = checkResponse();
        }
        // shutdown stops new submissions but does not wait for running requests, and it happens
        // only after checkResponse has finished.
        taskExecutor.shutdown();
        return grsBean;
    }

    private GrsBean checkResponse() {
        GrsBean grsBeanResult = new GrsBean();
        for (Future<GrsBean> future : futures) {
            // Futures are waited on in submission order, and the first bean with a non-empty URL
            // ends the scan.
            if (grsBeanResult != null && grsBeanResult.getUrl() != null && !grsBeanResult.getUrl().equals("")) {
                break;
            } else {
                grsBeanResult = execGrsUrl(future);
            }
        }
        return grsBeanResult;
    }

    private GrsBean execGrsUrl(Future<GrsBean> future) {

        try {
            return future.get(SECONDS_TIME, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            LOG.warn("when check grs result, find CancellationException, check others,{}", e.getMessage());
        } catch (ExecutionException e) {
            LOG.warn("when check grs result, find ExecutionException, check others,{}", e.getMessage());
        } catch (InterruptedException e) {
            LOG.warn("when check grs result, find InterruptedException, check others,{}", e.getMessage());
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            // Only a timed-out future is cancelled, with interruption; the scan then moves on to
            // the next one.
            LOG.warn("when check grs result, find TimeoutException, cancel current request task");
            if (!future.isCancelled()) {
                future.cancel(true);
            }
        }
        // Any failure yields an empty bean, which keeps checkResponse scanning.
        return new GrsBean();
    }
}
