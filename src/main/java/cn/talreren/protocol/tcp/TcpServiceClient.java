/*
 * A ServiceClient tied to the TCP protocol: getProtocol always reports Protocol.TCP. It joins the
 * LifecycleBase init, start, stop and destroy sequence through the four internal hooks. Calls come
 * in through the three ServiceClient send methods: one blocking, one returning a Future and one
 * returning nothing. Each takes a gear name, a service configuration and the request.
 */
package cn.talreren.protocol.tcp;

import cn.talreren.common.LifecycleBase;
import cn.talreren.exception.LOException;
import cn.talreren.protocol.Protocol;
import cn.talreren.service.ServiceClient;
import cn.talreren.service.ServiceRequest;
import cn.talreren.service.ServiceResponse;

import java.util.Properties;
import java.util.concurrent.Future;

public class TcpServiceClient extends LifecycleBase implements ServiceClient {
    @Override
    public Protocol getProtocol() {
        return Protocol.TCP;
    }

    @Override
    protected void initInternal() throws LOException {

    }

    @Override
    protected void startInternal() throws LOException {

    }

    @Override
    protected void stopInternal() throws LOException {

    }

    @Override
    protected void destroyInternal() throws LOException {

    }

    @Override
    public ServiceResponse sendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
        return null;
    }

    @Override
    public Future<ServiceResponse> asyncSendRequest(String gearName, Properties serviceConfig, ServiceRequest request) {
        return null;
    }

    @Override
    public void onewaySendRequest(String gearName, Properties serviceConfig, ServiceRequest request) throws LOException {

    }
}
