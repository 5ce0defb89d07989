package com.huawei.toolkit.traceservice.socketserver;

import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.exception.ErrorCode;
import com.huawei.toolkit.traceservice.exception.TraceExceptionCatch;
import com.huawei.toolkit.traceservice.task.SocketCheckTask;
import com.huawei.toolkit.traceservice.util.AceThreadUtil;
import com.huawei.toolkit.traceservice.util.SocketUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts loopback clients, registers each socket, starts a reader and a heartbeat writer per client
 * and lazily starts the shared socket check task.
 */
public class SocketServerThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(SocketServerThread.class);
    /**
     * Static and shared by all instances; checkClientThread schedules at most one task on it.
     */
    private static ScheduledThreadPoolExecutor scheduledExecutorService = new ScheduledThreadPoolExecutor(5);// 心跳检测线程池
    /**
     * Null until the first local client connects; read and set only under the class lock.
     */
    private static SocketCheckTask socketCheckTask;
    /**
     * Sent to each client every writeHeartbeatTime, framed like a client's message.
     */
    private static final String HEARTBEAT = "0009heartbeat";
    private Configuration instance = Configuration.getInstance();

    @Override
    public void run() {
        ServerSocket server = null;
        Socket socket = null;
        // Bounds are inclusive: 10600 is used as configured, while 0 or 10661 falls back to 10554.
        int socketServerPort = TraceConstant.PORT_DEFAULT;
        int netPort = instance.getSocketServerPort();
        if (!(netPort < TraceConstant.PORT_MIN || netPort > TraceConstant.PORT_MAX)) {
            socketServerPort = netPort;
        }
        try{
            InetAddress localAddr = Inet4Address.getByAddress(new byte[]{127, 0, 0, 1});
            // Binding to the loopback address keeps other hosts from connecting; 50 is the accept
            // backlog.
            server = new ServerSocket(socketServerPort, 50, localAddr);
            while(true){
                socket = server.accept();// 会阻塞
                try {
                    socket.setKeepAlive(true);
                    // Zero means reads never time out, so a reader thread waits on an idle client
                    // until the link fails.
                    socket.setSoTimeout(0);
                    socket.setOOBInline(true);
                } catch (IOException ex) {
                    // A client that is already gone is closed; the server goes on accepting.
                    log.error("client socket setting failed", ex);
                    SocketUtil.safeCloseSocket(socket);
                    continue;
                }
                String inetAddress = socket.getInetAddress().toString();
                log.info("client: {} is connected", inetAddress);

                // 只允许本地连接
                String localAddress = socket.getLocalAddress().toString();
                if (inetAddress != null && inetAddress.equals(localAddress)) {
                    List<Socket> socketLists = TraceConstant.getSocketLists();
                    // Added before the threads start; the reader and writer may both remove it
                    // later, and a second remove of the same socket changes nothing.
                    socketLists.add(socket);// 客户端加入到socket链接集合中
                    log.info("size = {}", socketLists.size());
                    AceThreadUtil.execute(new ReadServerDataThread(socket));// 单独开启一条线程去接收客户端发送过来的数据
                    // 心跳写入失败时移除该客户端
                    AceThreadUtil.execute(new WriteServerDataThread(socket, HEARTBEAT));

                    // 检测socket连接为0的时候，退出
                    checkClientThread();
                } else {
                    SocketUtil.safeCloseSocket(socket);
                    log.error("Only local links are allowed");
                }
            }
        }catch(IOException ex){
            log.error("Socket an exception occurred during the run" , ex);
        } finally {
            SocketUtil.safeCloseSocket(socket);
            SocketUtil.safeCloseServerSocket(server);
            // Reached only after the loop ends, so any bind or accept failure is reported as
            // PORT_ALREADY_USE.
            TraceExceptionCatch.catchError(ErrorCode.PORT_ALREADY_USE);
        }
    }

    /**
     * Starts the check task once, on the first local client; the class lock keeps two server
     * instances from scheduling it twice. If the task ever throws, the executor suppresses its
     * later runs.
     */
    private void checkClientThread() {
        synchronized (SocketServerThread.class) {
            if (socketCheckTask == null) {
                socketCheckTask = new SocketCheckTask();
                scheduledExecutorService.scheduleAtFixedRate(socketCheckTask, instance.getThreadDelayTime(),
                    instance.getThreadCycleTime(), TraceConstant.TASK_EXECUTE_UNIT_TIME);
            }
        }
    }
}
