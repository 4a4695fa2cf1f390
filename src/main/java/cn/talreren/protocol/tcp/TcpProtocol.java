/*
 * Listens on a TCP port and closes each accepted connection at once, so the port answers
 * connection checks while the component runs. initInternal binds the ServerSocket and creates a
 * single-thread executor. startInternal submits the accept loop to that thread, so it depends on
 * both fields being set first. stopInternal closes the socket, which makes the blocked accept
 * throw and ends the loop, then shuts the executor down. destroyInternal drops the socket
 * reference.
 */
package cn.talreren.protocol.tcp;

import cn.talreren.common.LifecycleBase;
import cn.talreren.common.NamePrefixedThreadFactory;
import cn.talreren.exception.LOException;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpProtocol extends LifecycleBase {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Port to bind; it is also part of the name from getName, e.g. 8080 gives "TCP@8080".
     */
    private final int port;

    private ServerSocket serverSocket;

    private ExecutorService executorService;

    public TcpProtocol(int port) {
        this.port = port;
    }
    @Override
    public String getName() {
        return "TCP@" + port;
    }

    @Override
    protected Logger getLifecycleLogger() {
        return logger;
    }

    @Override
    protected void initInternal() throws LOException {
        try {
            executorService = Executors.newSingleThreadExecutor(new NamePrefixedThreadFactory("TcpProtocol_"));
            // Binding happens here, so a port already in use fails during init, with the
            // IOException wrapped in LOException.
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
           getLifecycleLogger().error("TcpProtocol.initInternal exception.", e);
           throw new LOException("TcpProtocol.initInternal exception.", e);
        }
    }

    @Override
    protected void startInternal() throws LOException {
        try {
            // The loop runs on the executor's only thread, so startInternal returns at once
            // instead of blocking in accept.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 接受每个健康检测连接后即关闭, 直到 serverSocket 关闭
                        while (serverSocket != null && !serverSocket.isClosed()) {
                            serverSocket.accept().close();
                        }
                    } catch (Exception e) {
                        // stop 关闭 serverSocket 时 accept 随之结束, 不是错误
                        if (serverSocket != null && !serverSocket.isClosed()) {
                            getLifecycleLogger().error("TcpProtocol exception.", e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            getLifecycleLogger().error("TcpProtocol.startInternal exception.", e);
            throw new LOException("TcpProtocol.startInternal exception.", e);
        }
    }

    @Override
    protected void stopInternal() throws LOException {
        try {
            if (serverSocket != null) {
                // Closing comes before shutdown because shutdown does not interrupt the worker;
                // only the closed socket makes accept return, with an exception, so the loop can
                // end.
                serverSocket.close();
            }
            if (executorService != null) {
                executorService.shutdown();
            }
        } catch (IOException e) {
            getLifecycleLogger().error("TcpProtocol.stopInternal exception.", e);
            throw new LOException("TcpProtocol.stopInternal exception.", e);
        }
    }

    @Override
    protected void destroyInternal() throws LOException {
        serverSocket = null;
    }
}
