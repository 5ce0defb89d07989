/*
 * Serves one client connection by reading length-framed messages: a four-character decimal header
 * followed by that many body bytes. A body equal to "update_proxy" makes it reapply the trace
 * proxy from the configured work and content folders, and a body wrapped in braces goes to
 * RequestAnalysis. When the input stream cannot be obtained or a read or header fails, the socket
 * is taken out of the shared list in TraceConstant and closed; if the constructor fails, the
 * stream stays null and run returns at once.
 */
package com.huawei.toolkit.traceservice.socketserver;

import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.config.TraceServiceConfig;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.util.RequestAnalysis;
import com.huawei.toolkit.traceservice.util.SocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadServerDataThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ReadServerDataThread.class);
    private InputStream is = null;
    private Socket socket;//当前客户端的socket
    private List<Socket> socketLists = TraceConstant.getSocketLists();
    /**
     * Largest body length accepted, in bytes.
     */
    private static final int DATA_LENGTH = 12 * 1000;
    private static final String PROXY_REFRESH = "update_proxy";

    public ReadServerDataThread(final Socket socket) {
        if(socket == null){
            log.error("NonString_Empty_Check: socket");
        }else{
            this.socket = socket;
            try{
                is = socket.getInputStream();
            }catch(IOException ex){
                log.error("read error socket = {}", socket);
                socketLists.remove(socket);
                SocketUtil.safeCloseSocket(socket);
            }
        }
    }

    @Override
    public void run() {
        try{
            byte[] dataLen = new byte[4];
            // Header and body are each read whole, however the bytes arrive; the stream's end
            // before a whole header ends the loop.
            while(is != null && is.readNBytes(dataLen, 0, dataLen.length) == dataLen.length){
                String tempHeader = new String(dataLen, StandardCharsets.UTF_8);
                // A header that is not a length drops the client like a broken link.
                int bodyLen = Integer.parseInt(tempHeader);
                byte[] dataBody = new byte[bodyLen];
                // readNBytes blocks until bodyLen bytes arrive or the stream ends, so a short
                // count only happens at end of stream.
                if (!isValidDataLength(is.readNBytes(dataBody, 0, bodyLen))) {
                    continue;
                }
                String tempBody = new String(dataBody, StandardCharsets.UTF_8);
                // Whole-body exact match with no trimming; the client sends it as
                // "0012update_proxy".
                if (PROXY_REFRESH.equals(tempBody)) {
                    log.info("refresh proxy");
                    refreshProxy();
                }
                // 只解析 JSON 格式的数据
                if (tempBody.startsWith("{") && tempBody.endsWith("}")) {
                    RequestAnalysis.getInstance().analysisData(tempBody);
                }
            }
        }catch(IOException | NumberFormatException | NegativeArraySizeException e){
            log.error("Link breaks, write stream breaks socket = {}", socket);
            socketLists.remove(socket);
            SocketUtil.safeCloseSocket(socket);
        }
    }

    /**
     * Does nothing when either folder is null or empty, since isNoneEmpty needs both to have
     * content.
     */
    private static void refreshProxy() {
        String workFolder = Configuration.getInstance().getWorkFolder();
        String contentFolder = Configuration.getInstance().getContentFolder();
        if (StringUtils.isNoneEmpty(workFolder, contentFolder)) {
            log.info("DeviceToolTraceLog: set proxy");
            TraceServiceConfig.setTraceProxy(workFolder, contentFolder);
        }
    }

    private static boolean isValidDataLength(int dataLength) {
        if (dataLength > DATA_LENGTH) {
            log.info("databody size is too large {}", dataLength);
            return false;
        } else {
            log.info("databody read byte = {}", dataLength);
            return true;
        }
    }
}
