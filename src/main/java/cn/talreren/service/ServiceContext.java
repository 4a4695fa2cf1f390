/*
 * Per-call key-value store backed by an unsynchronized HashMap. getAllData returns the live map,
 * so writes through it change the context.
 */
package cn.talreren.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次服务调用中，过滤器、拦截器与服务之间共享的数据
 */
public class ServiceContext {

    private final Map<String, Object> data = new HashMap<String, Object>();

    public void setData(String key, Object value) {
        data.put(key, value);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public Map<String, Object> getAllData() {
        return data;
    }
}
