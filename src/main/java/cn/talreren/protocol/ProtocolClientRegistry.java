/*
 * Keeps one process-wide client per protocol in a static concurrent map. Registering a client
 * whose protocol is already present replaces the earlier client, and a lookup by null returns
 * null.
 */
package cn.talreren.protocol;

import cn.talreren.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * box 启动的各协议客户端，按协议注册
 */
public class ProtocolClientRegistry {

    private static final Map<Protocol, ServiceClient> clients = new ConcurrentHashMap<Protocol, ServiceClient>();

    public static void register(ServiceClient client) {
        // A client whose getProtocol returns null makes ConcurrentHashMap.put throw a
        // NullPointerException.
        clients.put(client.getProtocol(), client);
    }

    public static ServiceClient get(Protocol protocol) {
        // The explicit null check is needed because ConcurrentHashMap.get throws on a null key.
        return protocol == null ? null : clients.get(protocol);
    }

    public static List<ServiceClient> getAll() {
        // Returns a new list, so registrations made later do not change it.
        return new ArrayList<ServiceClient>(clients.values());
    }

    public static void unregisterAll() {
        clients.clear();
    }
}
