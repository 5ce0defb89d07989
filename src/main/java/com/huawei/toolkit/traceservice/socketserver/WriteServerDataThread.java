/*
 * Keeps one client link alive by writing a fixed message to it after every heartbeat interval,
 * without end. When a write fails or the thread is interrupted, the socket leaves the shared list
 * in TraceConstant and is closed; if the constructor cannot get the output stream, run returns at
 * once.
 */
package com.huawei.toolkit.traceservice.socketserver;

import com.huawei.toolkit.traceservice.config.Configuration;
import com.huawei.toolkit.traceservice.constant.TraceConstant;
import com.huawei.toolkit.traceservice.util.SocketUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteServerDataThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(WriteServerDataThread.class);
    private OutputStream os = null;
    private String msg;// 定时发送给客户端的数据
    private Socket socket;// 当前客户端的socket
    private List<Socket> socketLists = TraceConstant.getSocketLists();

    /**
     * Read once per instance; Thread.sleep takes milliseconds, so 5000 means a write every five
     * seconds.
     */
    private int writeHeartbeatTime = Configuration.getInstance().getWriteHeartbeatTime();

    public WriteServerDataThread(final Socket socket, final String msg) {
        this.msg=msg;
        if(socket == null){
            log.error("NonString_Empty_Check: socket");
        }else{
            this.socket = socket;
            try{
                os = socket.getOutputStream();
            }catch(IOException ex){
                log.error("Gets an output stream exception socket = {}" , socket);
                socketLists.remove(socket);
                SocketUtil.safeCloseSocket(socket);
            }
        }
    }

    @Override
    public void run() {
        try{
            while(os != null){
                // Sleeping first means the first heartbeat goes out one full interval after the
                // thread starts.
                Thread.sleep(writeHeartbeatTime);
                // msg is written as given, so it must already carry its four-digit length header.
                os.write(msg.getBytes(TraceConstant.CHARSET));
                os.flush();
            }
        }catch(IOException e){
            log.info("The server sends a message exception to the client,socket = {}" , socket);
            socketLists.remove(socket);
            SocketUtil.safeCloseSocket(socket);
        }catch(InterruptedException e){
            log.error(e.getMessage());
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            socketLists.remove(socket);
            SocketUtil.safeCloseSocket(socket);
        }
    }
}
